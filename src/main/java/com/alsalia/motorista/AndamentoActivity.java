/*
 * Shows a single ride to the driver and moves it from waiting to started to finished. onCreate
 * reads the ride as a JSON string from the "corrida" intent extra, fills the screen and wires the
 * buttons. Starting and finishing follow the same pattern: disable the button, send a POST on a
 * new thread, parse the JSON reply, then post the UI changes to the main looper and restore the
 * button on any failure. A Timer polls the ride status every five seconds, so a start, finish or
 * cancel recorded on the server also shows up here. corridaIniciada is set by both the start call
 * and the poll, and it blocks the back button.
 */
package com.alsalia.motorista;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AndamentoActivity extends AppCompatActivity {

    /**
     * Base for every endpoint; each call appends a script name, and the status call also appends a
     * query string.
     */
    private static final String API_URL = "https://api.corridas.example/api/";

    private TextView txtOrigem, txtDestino, txtValor, txtDistancia;
    private TextView txtPassageiro, txtStatus, txtEnderecoPassageiro, txtNumeroPassageiro;
    private Button btnIniciar, btnFinalizar, btnMaps, btnWaze, btnChat, btnEmergencia;
    private Chronometer chronometer;

    private SharedPreferences prefs;
    /**
     * Ride key sent in the start and finish bodies and in the status query. It stays 0 when the
     * extra has no "corrida_id", and status polling then does nothing.
     */
    private int corridaId;
    private String passageiroTelefone = "";
    /**
     * Each coordinate defaults to 0 when its JSON key is missing. The navigation buttons treat a
     * latitude of 0 as "no coordinate".
     */
    private double origemLat, origemLng, destinoLat, destinoLng;

    /**
     * Set to true by a successful start or by a poll that reports "em_andamento". Nothing in this
     * class sets it back to false.
     */
    private boolean corridaIniciada = false;
    /**
     * Taken from SystemClock.elapsedRealtime(), which is the same clock Chronometer uses for its
     * base.
     */
    private long tempoInicio = 0;

    /**
     * Runs on its own background thread, so each tick starts the status check from there. It is
     * cancelled on a successful finish and in onDestroy.
     */
    private Timer timerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The driver id is read from this file each time start or finish is attempted, not stored
        // in a field.
        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);
        setContentView(R.layout.activity_andamento);

        txtOrigem = findViewById(R.id.txtOrigem);
        txtDestino = findViewById(R.id.txtDestino);
        txtValor = findViewById(R.id.txtValor);
        txtDistancia = findViewById(R.id.txtDistancia);
        txtPassageiro = findViewById(R.id.txtPassageiro);
        txtStatus = findViewById(R.id.txtStatus);
        txtEnderecoPassageiro = findViewById(R.id.txtEnderecoPassageiro);
        txtNumeroPassageiro = findViewById(R.id.txtNumeroPassageiro);
        btnIniciar = findViewById(R.id.btnIniciar);
        btnFinalizar = findViewById(R.id.btnFinalizar);
        btnMaps = findViewById(R.id.btnMaps);
        btnWaze = findViewById(R.id.btnWaze);
        btnChat = findViewById(R.id.btnChat);
        btnEmergencia = findViewById(R.id.btnEmergencia);
        chronometer = findViewById(R.id.chronometer);

        // The caller must pass the whole ride as a JSON string. A missing extra or unparseable
        // JSON closes the screen before any listener or timer is set up.
        String corridaJson = getIntent().getStringExtra("corrida");

        if (corridaJson == null) {
            Toast.makeText(this, "Corrida nao encontrada", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            JSONObject corrida = new JSONObject(corridaJson);
            preencherDados(corrida);
        } catch (JSONException e) {
            Toast.makeText(this, "Erro ao carregar corrida", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        btnIniciar.setOnClickListener(v -> confirmarIniciar());
        btnFinalizar.setOnClickListener(v -> confirmarFinalizar());

        btnMaps.setOnClickListener(v -> {
            // Needs both latitudes to be non-zero. If either coordinate was missing, a tap does
            // nothing.
            if (origemLat != 0 && destinoLat != 0) {
                String uri = "https://www.google.com/maps/dir/?api=1&origin=" + origemLat + "," + origemLng +
                        "&destination=" + destinoLat + "," + destinoLng + "&travelmode=driving";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });

        btnWaze.setOnClickListener(v -> {
            // Waze only needs the destination, so only destinoLat is checked.
            if (destinoLat != 0) {
                String uri = "https://waze.com/ul?ll=" + destinoLat + "," + destinoLng + "&navigate=yes";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });

        // Passes the same ride id to the chat screen, which can be 0 if the JSON had none.
        btnChat.setOnClickListener(v -> {
            Intent it = new Intent(this, ChatActivity.class);
            it.putExtra("corrida_id", corridaId);
            startActivity(it);
        });

        btnEmergencia.setOnClickListener(v -> ligarEmergencia());

        // Checks the status once right away, because the timer below waits 5000 ms before its
        // first tick and then repeats every 5000 ms.
        verificarStatusCorrida();

        timerStatus = new Timer();
        timerStatus.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                verificarStatusCorrida();
            }
        }, 5000, 5000);
    }

    /**
     * Every lookup uses an opt* call with a default, so missing keys become placeholder text or 0
     * instead of throwing. The catch only logs, and any fields assigned before a failure keep
     * their values.
     */
    private void preencherDados(JSONObject corrida) {
        try {
            corridaId = corrida.optInt("corrida_id", 0);

            String origem = corrida.optString("origem", "Nao informado");
            String destino = corrida.optString("destino", "Nao informado");
            String valor = corrida.optString("valor", "0.00");
            String distancia = corrida.optString("distancia", "0");
            String passageiroNome = corrida.optString("passageiro_nome", "Passageiro");
            // Kept in a field, but nothing else in this class reads it.
            passageiroTelefone = corrida.optString("passageiro_telefone", "");
            String passageiroEndereco = corrida.optString("passageiro_endereco", "");
            String passageiroNumero = corrida.optString("passageiro_numero", "");

            origemLat = corrida.optDouble("origem_lat", 0);
            origemLng = corrida.optDouble("origem_lng", 0);
            destinoLat = corrida.optDouble("destino_lat", 0);
            destinoLng = corrida.optDouble("destino_lng", 0);

            txtOrigem.setText("\uD83D\uDCCD " + origem);
            txtDestino.setText("\uD83C\uDFC1 " + destino);
            txtValor.setText("R$ " + valor);
            txtDistancia.setText(distancia + " km");
            txtPassageiro.setText(passageiroNome);
            // An empty address is replaced with a placeholder. An empty number leaves that line
            // blank; otherwise it gets a prefix, so "42" shows as "Nº 42".
            txtEnderecoPassageiro.setText(passageiroEndereco.isEmpty() ? "Endereco nao informado" : passageiroEndereco);
            txtNumeroPassageiro.setText(passageiroNumero.isEmpty() ? "" : "Nº " + passageiroNumero);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request is only sent after the driver confirms the dialog. The negative button has no
     * listener and just dismisses the dialog.
     */
    private void confirmarIniciar() {
        new AlertDialog.Builder(this)
                .setTitle("Iniciar Corrida")
                .setMessage("Confirma que chegou ao local do passageiro e vai iniciar a corrida?")
                .setPositiveButton("INICIAR", (d, w) -> iniciarCorrida())
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void iniciarCorrida() {
        // An empty id stops here with a toast and leaves the button enabled.
        String motoristaId = prefs.getString("motorista_id", "");

        if (motoristaId.isEmpty()) {
            Toast.makeText(this, "Erro: motorista nao logado", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button before the thread starts keeps a second tap from sending a
        // duplicate request while the first is still running.
        btnIniciar.setEnabled(false);
        btnIniciar.setText("INICIANDO...");

        // Network calls can't run on the main thread on Android, so the request runs on a plain
        // thread. Every view change is posted back through a main-looper Handler.
        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "corrida-iniciar.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject json = new JSONObject();
                json.put("corrida_id", corridaId);
                json.put("motorista_id", motoristaId);

                // Sending the body before reading is required. getInputStream throws for HTTP
                // error codes, which lands in the outer catch as a network error.
                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    response.append(linha);
                }
                reader.close();

                // A body that isn't a JSON object throws here, and that is also reported through
                // the network-error branch.
                JSONObject resp = new JSONObject(response.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // The call counts as successful only when "sucesso" is present and true.
                        // Otherwise the server's "erro" text is shown, or a default message if it
                        // has none.
                        if (resp.has("sucesso") && resp.getBoolean("sucesso")) {
                            corridaIniciada = true;
                            // The start time is recorded on the device when the reply arrives, not
                            // taken from the server.
                            tempoInicio = SystemClock.elapsedRealtime();

                            btnIniciar.setVisibility(View.GONE);
                            btnFinalizar.setVisibility(View.VISIBLE);

                            // Using the current elapsed time as the base makes the chronometer
                            // show 00:00 and count up from there.
                            chronometer.setBase(tempoInicio);
                            chronometer.start();

                            txtStatus.setText("EM ANDAMENTO");
                            txtStatus.setTextColor(0xFF39FF14);

                            Toast.makeText(this, "Corrida iniciada! Boa viagem!", Toast.LENGTH_SHORT).show();

                        } else {
                            btnIniciar.setEnabled(true);
                            btnIniciar.setText("INICIAR CORRIDA");
                            Toast.makeText(this, resp.optString("erro", "Erro ao iniciar corrida"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        btnIniciar.setEnabled(true);
                        btnIniciar.setText("INICIAR CORRIDA");
                        Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                // Runs for connection, timeout, HTTP-error and parse failures. It re-enables the
                // button so the driver can try again.
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnIniciar.setEnabled(true);
                    btnIniciar.setText("INICIAR CORRIDA");
                    Toast.makeText(this, "Erro de rede: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void confirmarFinalizar() {
        new AlertDialog.Builder(this)
                .setTitle("Finalizar Corrida")
                .setMessage("Confirma que chegou ao destino e deseja finalizar a corrida?")
                .setPositiveButton("FINALIZAR", (d, w) -> finalizarCorrida())
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    /**
     * Same flow as iniciarCorrida with the finish endpoint. On success it also stops the timer and
     * the chronometer, and the finish button stays disabled.
     */
    private void finalizarCorrida() {
        String motoristaId = prefs.getString("motorista_id", "");

        if (motoristaId.isEmpty()) {
            Toast.makeText(this, "Erro: motorista nao logado", Toast.LENGTH_SHORT).show();
            return;
        }

        btnFinalizar.setEnabled(false);
        btnFinalizar.setText("FINALIZANDO...");

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "corrida-finalizar.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject json = new JSONObject();
                json.put("corrida_id", corridaId);
                json.put("motorista_id", motoristaId);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    response.append(linha);
                }
                reader.close();

                JSONObject resp = new JSONObject(response.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (resp.has("sucesso") && resp.getBoolean("sucesso")) {
                            chronometer.stop();
                            // Stops further polling, so a later "finalizada" poll result can't
                            // close the screen while the summary dialog is open.
                            timerStatus.cancel();

                            // The server's final fare and duration are shown as they arrive. If
                            // missing, they default to 0 and "0 min".
                            double valorFinal = resp.optDouble("valor_final", 0);
                            String duracao = resp.optString("duracao", "0 min");

                            txtStatus.setText("FINALIZADA");
                            txtStatus.setTextColor(0xFFFF6B00);

                            // The format follows the device locale, so 23.5 shows as "23.50", or
                            // "23,50" in a locale that uses a decimal comma.
                            Toast.makeText(this, "Corrida finalizada! Valor: R$ " + String.format(Locale.getDefault(), "%.2f", valorFinal), Toast.LENGTH_LONG).show();

                            mostrarResumoCorrida(valorFinal, duracao);

                        } else {
                            btnFinalizar.setEnabled(true);
                            btnFinalizar.setText("FINALIZAR CORRIDA");
                            Toast.makeText(this, resp.optString("erro", "Erro ao finalizar corrida"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        btnFinalizar.setEnabled(true);
                        btnFinalizar.setText("FINALIZAR CORRIDA");
                        Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnFinalizar.setEnabled(true);
                    btnFinalizar.setText("FINALIZAR CORRIDA");
                    Toast.makeText(this, "Erro de rede: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * The dialog can't be cancelled, so the only way out is the button. That button opens the
     * panel with CLEAR_TOP and NEW_TASK and then finishes this screen.
     */
    private void mostrarResumoCorrida(double valor, String duracao) {
        new AlertDialog.Builder(this)
                .setTitle("\u2705 Corrida Finalizada!")
                .setMessage("Valor recebido: R$ " + String.format(Locale.getDefault(), "%.2f", valor) +
                        "\nDuracao: " + duracao +
                        "\n\nObrigado por usar o Roda Facil!")
                .setCancelable(false)
                .setPositiveButton("VOLTAR AO PAINEL", (d, w) -> {
                    Intent it = new Intent(this, PainelActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    finish();
                })
                .show();
    }

    /**
     * Called once from onCreate and then from the timer thread. Each call starts a new thread with
     * shorter 10-second timeouts than the POST calls.
     */
    private void verificarStatusCorrida() {
        // Without a ride id there is nothing to query, so no request is made.
        if (corridaId == 0) return;

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "corrida-status.php?corrida_id=" + corridaId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    response.append(linha);
                }
                reader.close();

                JSONObject resp = new JSONObject(response.toString());

                // Only the reply is handled on the main looper. Network and parse errors on the
                // worker thread are ignored on purpose, so a failed poll just waits for the next
                // tick.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (resp.has("sucesso") && resp.getBoolean("sucesso")) {
                            String status = resp.optString("status", "pendente");

                            // Covers a ride that was started somewhere else. The flag check keeps
                            // this branch from redoing the UI change on every later poll that
                            // still says "em_andamento".
                            if (status.equalsIgnoreCase("em_andamento") && !corridaIniciada) {
                                corridaIniciada = true;
                                btnIniciar.setVisibility(View.GONE);
                                btnFinalizar.setVisibility(View.VISIBLE);
                                txtStatus.setText("EM ANDAMENTO");
                                txtStatus.setTextColor(0xFF39FF14);
                                if (!chronometer.isActivated()) {
                                    chronometer.start();
                                }
                            } else if (status.equalsIgnoreCase("finalizada") || status.equalsIgnoreCase("concluida")) {
                                // Either "finalizada" or "concluida" (case-insensitive) counts as
                                // finished. This branch returns to the panel with CLEAR_TOP only,
                                // without showing the summary dialog.
                                Toast.makeText(this, "Esta corrida ja foi finalizada", Toast.LENGTH_SHORT).show();
                                Intent it = new Intent(this, PainelActivity.class);
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                                finish();
                            } else if (status.equalsIgnoreCase("cancelada")) {
                                // On cancellation the screen just closes, returning to whatever is
                                // beneath it.
                                Toast.makeText(this, "Esta corrida foi cancelada", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                // Silencioso
            }
        }).start();
    }

    private void ligarEmergencia() {
        new AlertDialog.Builder(this)
                .setTitle("Emergencia")
                .setMessage("Ligar para 190?")
                .setPositiveButton("LIGAR", (d, w) -> {
                    // ACTION_DIAL opens the dialer with the number filled in and lets the user
                    // place the call, so no call permission is needed.
                    Intent it = new Intent(Intent.ACTION_DIAL);
                    it.setData(Uri.parse("tel:190"));
                    startActivity(it);
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are null-checked because onCreate can finish before the timer is created (missing
        // or bad JSON), and onDestroy still runs in that case.
        if (timerStatus != null) {
            timerStatus.cancel();
        }
        if (chronometer != null) {
            chronometer.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Once a ride has started, Back only shows a toast. Leaving normally goes through
        // finishing the ride or a status change reported by the poll.
        if (corridaIniciada) {
            Toast.makeText(this, "Finalize a corrida antes de sair", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }
}
