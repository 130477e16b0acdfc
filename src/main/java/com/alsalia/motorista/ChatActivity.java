/*
 * Shows the message thread for one ride and lets the driver post to it, talking to a remote JSON
 * API over HTTP. onCreate reads the ride id from the intent and the driver id from shared
 * preferences, then loads the thread once and again every 3 seconds from a Timer.
 * carregarMensagens and enviarMensagem each run their request on a new background thread and post
 * results to the main looper, where the shared mensagens list is rebuilt and ChatAdapter redraws
 * it. A successful send triggers a reload instead of appending locally, and onDestroy cancels the
 * timer.
 */
package com.alsalia.motorista;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    /**
     * Base address for both endpoints; each request appends the name of its PHP script.
     */
    private static final String API_URL = "https://app.corridas.example/api/";

    private RecyclerView recyclerChat;
    private EditText edtMensagem;
    private Button btnEnviar;
    private TextView txtTituloChat;
    private TextView txtStatusChat;

    private ChatAdapter chatAdapter;
    /**
     * Same list instance handed to ChatAdapter; it is cleared and refilled only inside runnables
     * posted to the main looper, right before notifyDataSetChanged.
     */
    private List<Mensagem> mensagens;

    private SharedPreferences prefs;
    /**
     * Runs the periodic reload on its own background thread and is kept so onDestroy can cancel
     * it.
     */
    private Timer timerAtualizacao;
    private int corridaId;
    /**
     * Read with an empty default and concatenated into the sender tag motorista_<id>, which
     * ChatAdapter relies on to tell the driver's own messages apart.
     */
    private String motoristaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);
        setContentView(R.layout.activity_chat);

        recyclerChat = findViewById(R.id.recyclerChat);
        edtMensagem = findViewById(R.id.edtMensagem);
        btnEnviar = findViewById(R.id.btnEnviar);
        txtTituloChat = findViewById(R.id.txtTituloChat);
        txtStatusChat = findViewById(R.id.txtStatusChat);

        corridaId = getIntent().getIntExtra("corrida_id", 0);
        motoristaId = prefs.getString("motorista_id", "");

        // getIntExtra returns the default 0 when the extra is missing, so 0 means no ride; the
        // return skips the rest of setup, so no timer is created.
        if (corridaId == 0) {
            Toast.makeText(this, "Corrida nao informada", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        txtTituloChat.setText("Corrida #" + corridaId);

        mensagens = new ArrayList<>();
        chatAdapter = new ChatAdapter(mensagens);
        recyclerChat.setLayoutManager(new LinearLayoutManager(this));
        recyclerChat.setAdapter(chatAdapter);

        btnEnviar.setOnClickListener(v -> enviarMensagem());

        // Immediate first load so the list is not empty for the first 3 seconds before the timer
        // fires.
        carregarMensagens();

        // Atualiza as mensagens a cada 3 segundos
        timerAtualizacao = new Timer();
        timerAtualizacao.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread, and carregarMensagens starts a further thread on
                // each tick, so a slow response can overlap the next poll.
                carregarMensagens();
            }
        }, 3000, 3000);
    }

    private void carregarMensagens() {
        new Thread(() -> {
            try {
                // GET with the ride id in the query string; the reply is a JSON object with
                // sucesso and, on success, a mensagens array.
                URL url = new URL(API_URL + "chat-listar.php?corrida_id=" + corridaId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Lines are joined without separators, which JSON parsing tolerates because
                // newlines are only whitespace there.
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                );
                StringBuilder response = new StringBuilder();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    response.append(linha);
                }
                reader.close();

                // Parsed off the main thread; a malformed body throws into the outer catch and the
                // status shows Offline.
                JSONObject resposta = new JSONObject(response.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // When sucesso is false the list and status label are left unchanged.
                        if (resposta.getBoolean("sucesso")) {
                            JSONArray msgs = resposta.getJSONArray("mensagens");
                            // The list is fully replaced each poll, so comparing counts is how new
                            // arrivals are detected: 5 before and 6 after scrolls to index 5,
                            // while 5 and 5 leaves the scroll where the user put it.
                            int anteriores = mensagens.size();
                            mensagens.clear();

                            for (int i = 0; i < msgs.length(); i++) {
                                JSONObject m = msgs.getJSONObject(i);
                                mensagens.add(new Mensagem(
                                    m.getString("mensagem"),
                                    m.getString("remetente"),
                                    m.getString("created_at")
                                ));
                            }

                            chatAdapter.notifyDataSetChanged();
                            if (mensagens.size() > anteriores) {
                                recyclerChat.scrollToPosition(mensagens.size() - 1);
                            }

                            txtStatusChat.setText("Online");
                            txtStatusChat.setTextColor(0xFF39FF14);
                        }
                    } catch (JSONException e) {
                        txtStatusChat.setText("Erro");
                        txtStatusChat.setTextColor(0xFFFF0000);
                    }
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    txtStatusChat.setText("Offline");
                    txtStatusChat.setTextColor(0xFFFF0000);
                });
            }
        }).start();
    }

    /**
     * Whitespace-only input is dropped by the trim; button and field stay disabled until the
     * request finishes, which prevents a second send of the same text.
     */
    private void enviarMensagem() {
        String texto = edtMensagem.getText().toString().trim();

        if (texto.isEmpty()) return;

        btnEnviar.setEnabled(false);
        edtMensagem.setEnabled(false);

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "chat-enviar.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject json = new JSONObject();
                json.put("corrida_id", corridaId);
                // The motorista_ prefix is what makes ChatAdapter render this message with the
                // sent layout.
                json.put("remetente", "motorista_" + motoristaId);
                json.put("mensagem", texto);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                );
                StringBuilder response = new StringBuilder();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    response.append(linha);
                }
                reader.close();

                JSONObject resposta = new JSONObject(response.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // Input is re-enabled first in every outcome, including the catch below.
                        btnEnviar.setEnabled(true);
                        edtMensagem.setEnabled(true);

                        if (resposta.getBoolean("sucesso")) {
                            // On success the field is cleared and the thread is reloaded from the
                            // server, so the new message appears with its server timestamp.
                            edtMensagem.setText("");
                            carregarMensagens();
                        } else {
                            // erro is read with getString, so a failure reply without it falls to
                            // the catch, which only re-enables input.
                            Toast.makeText(this, resposta.getString("erro"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        btnEnviar.setEnabled(true);
                        edtMensagem.setEnabled(true);
                    }
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnEnviar.setEnabled(true);
                    edtMensagem.setEnabled(true);
                    Toast.makeText(this, "Erro ao enviar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * One message as returned by the server: its text, sender tag and created_at string.
     */
    static class Mensagem {
        String texto;
        String remetente;
        String data;

        Mensagem(String texto, String remetente, String data) {
            this.texto = texto;
            this.remetente = remetente;
            this.data = data;
        }
    }

    /**
     * Renders the activity's list by reference with two row layouts chosen by sender, so each
     * rebuild shows after notifyDataSetChanged.
     */
    static class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
        private List<Mensagem> mensagens;

        private static final int TIPO_ENVIADA = 1;
        private static final int TIPO_RECEBIDA = 2;

        ChatAdapter(List<Mensagem> mensagens) {
            this.mensagens = mensagens;
        }

        @Override
        public int getItemViewType(int position) {
            Mensagem m = mensagens.get(position);
            // Example: motorista_12 gives TIPO_ENVIADA; any tag without that prefix gives
            // TIPO_RECEBIDA.
            return m.remetente.startsWith("motorista_") ? TIPO_ENVIADA : TIPO_RECEBIDA;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the value returned by getItemViewType for the row being created.
            int layout = viewType == TIPO_ENVIADA
                ? R.layout.item_mensagem_enviada
                : R.layout.item_mensagem_recebida;

            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Mensagem m = mensagens.get(position);
            holder.txtMensagem.setText(m.texto);

            try {
                // Expects yyyy-MM-dd HH:mm:ss and shows only hours and minutes, so a value ending
                // in 14:05:33 displays 14:05; if parsing fails, the raw string is shown instead.
                SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = sdfIn.parse(m.data);
                SimpleDateFormat sdfOut = new SimpleDateFormat("HH:mm", Locale.getDefault());
                holder.txtHora.setText(sdfOut.format(date));
            } catch (Exception e) {
                holder.txtHora.setText(m.data);
            }
        }

        @Override
        public int getItemCount() {
            return mensagens.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtMensagem;
            TextView txtHora;

            ViewHolder(View itemView) {
                super(itemView);
                txtMensagem = itemView.findViewById(R.id.txtMensagem);
                txtHora = itemView.findViewById(R.id.txtHora);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish in onCreate, where the timer is never created.
        if (timerAtualizacao != null) {
            timerAtualizacao.cancel();
        }
    }
}
