/*
 * Shows a driver's earnings. It reads the stored driver id, fetches one earnings summary from the
 * server on a background thread, and renders that summary on the main thread. The three filter
 * buttons only change which server total is displayed and which button is highlighted. Every
 * choice re-fetches the same URL, since the filter is not sent with the request. The activity and
 * GanhoAdapter share one Corrida list that is cleared and refilled in place, so the adapter never
 * receives a new list, only a change notification.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GanhosActivity extends AppCompatActivity {

    private static final String API_URL = "https://app.corridas.example/api/";

    private TextView txtTotalDia, txtQtdCorridas, txtMedia, txtDataHoje;
    private Button btnHoje, btnSemana, btnMes, btnVoltar;
    private RecyclerView recyclerGanhos;
    private GanhoAdapter ganhoAdapter;
    private List<Corrida> corridas;
    private SharedPreferences prefs;
    /**
     * Selected period, one of "hoje", "semana" or "mes". It is read when a response arrives, not
     * when the request starts, so the total shown follows the latest button press.
     */
    private String filtroAtual = "hoje";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);
        setContentView(R.layout.activity_ganhos);

        txtTotalDia = findViewById(R.id.txtTotalDia);
        txtQtdCorridas = findViewById(R.id.txtQtdCorridas);
        txtMedia = findViewById(R.id.txtMedia);
        txtDataHoje = findViewById(R.id.txtDataHoje);
        btnHoje = findViewById(R.id.btnHoje);
        btnSemana = findViewById(R.id.btnSemana);
        btnMes = findViewById(R.id.btnMes);
        btnVoltar = findViewById(R.id.btnVoltar);
        recyclerGanhos = findViewById(R.id.recyclerGanhos);

        corridas = new ArrayList<>();
        // The adapter keeps this same list object, so the later clear and add calls on it decide
        // what the adapter renders.
        ganhoAdapter = new GanhoAdapter(corridas);
        recyclerGanhos.setLayoutManager(new LinearLayoutManager(this));
        recyclerGanhos.setAdapter(ganhoAdapter);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        txtDataHoje.setText(sdf.format(new Date()));

        btnHoje.setOnClickListener(v -> mudarFiltro("hoje"));
        btnSemana.setOnClickListener(v -> mudarFiltro("semana"));
        btnMes.setOnClickListener(v -> mudarFiltro("mes"));
        btnVoltar.setOnClickListener(v -> finish());

        carregarGanhos();
    }

    /**
     * Resets all three buttons to the inactive tint and then highlights the chosen one, so exactly
     * one looks active. Any value other than "hoje" or "semana" highlights the month button.
     */
    private void mudarFiltro(String filtro) {
        filtroAtual = filtro;
        btnHoje.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF1A1A2E));
        btnHoje.setTextColor(0xFFFFFFFF);
        btnSemana.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF1A1A2E));
        btnSemana.setTextColor(0xFFFFFFFF);
        btnMes.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF1A1A2E));
        btnMes.setTextColor(0xFFFFFFFF);

        Button btnAtivo = filtro.equals("hoje") ? btnHoje : (filtro.equals("semana") ? btnSemana : btnMes);
        btnAtivo.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFFF6B00));
        btnAtivo.setTextColor(0xFF000000);

        carregarGanhos();
    }

    /**
     * Reads the id saved at login under "motorista_id". Without it, a toast is shown and no
     * request is made. Network and parsing run off the main thread, and all view updates are
     * posted back to the main looper, as Android requires.
     */
    private void carregarGanhos() {
        String motoristaId = prefs.getString("motorista_id", "");
        if (motoristaId.isEmpty()) {
            Toast.makeText(this, "Erro: ID do motorista nao encontrado", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "motorista-ganhos.php?motorista_id=" + motoristaId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Both timeouts are 15 s. When one expires, the exception reaches the outer catch
                // and its message is shown in a toast.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // getInputStream throws for HTTP error statuses, which also ends in the outer
                // catch. Lines are joined without separators, which does not affect JSON parsing.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                );
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject json = new JSONObject(response.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // A missing "sucesso" key throws JSONException here and is shown as a
                        // processing error.
                        if (json.getBoolean("sucesso")) {
                            double totalDia = json.optDouble("hoje", 0);
                            double totalSemana = json.optDouble("semana", 0);
                            double totalMes = json.optDouble("mes", 0);
                            int qtdCorridas = json.optInt("total_corridas", 0);
                            // Chooses the total for the current filter, falling back to the day
                            // total. Missing totals count as 0.
                            double totalFiltro = filtroAtual.equals("semana") ? totalSemana
                                    : (filtroAtual.equals("mes") ? totalMes : totalDia);
                            // The average always divides by the server's single "total_corridas"
                            // count, whatever the filter. For example, semana 300.0 with 12 rides
                            // shows R$ 25.00. With 0 rides it shows 0 instead of dividing by zero.
                            double media = qtdCorridas > 0 ? totalFiltro / qtdCorridas : 0;

                            // "historico" is required. If it is missing, the exception fires
                            // before the list is cleared or any text is set, so the previous
                            // screen stays as it was.
                            JSONArray historico = json.getJSONArray("historico");
                            corridas.clear();
                            for (int i = 0; i < historico.length(); i++) {
                                JSONObject c = historico.getJSONObject(i);
                                corridas.add(new Corrida(
                                        c.optString("origem", ""),
                                        c.optString("destino", ""),
                                        c.optDouble("valor_final", 0),
                                        c.optString("updated_at", ""),
                                        c.optString("passageiro_nome", "Passageiro")
                                ));
                            }
                            // The whole list is replaced, so a full data-set notification is used
                            // rather than per-item ones.
                            ganhoAdapter.notifyDataSetChanged();

                            // Atualiza valores
                            txtTotalDia.setText(String.format(Locale.getDefault(), "R$ %.2f", totalFiltro));
                            txtQtdCorridas.setText(String.valueOf(qtdCorridas));
                            txtMedia.setText(String.format(Locale.getDefault(), "R$ %.2f", media));
                        } else {
                            // The failure message comes from the "erro" key. If that key is
                            // absent, getString throws and the generic processing toast is shown
                            // instead.
                            Toast.makeText(this, json.getString("erro"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Erro ao processar dados", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                // Catches connection, timeout, HTTP-status and JSON parse failures raised on the
                // background thread, and reports the exception message on the main thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show()
                );
            }
        }).start();
    }

    // ========== ADAPTER ==========
    static class GanhoAdapter extends RecyclerView.Adapter<GanhoAdapter.ViewHolder> {
        /**
         * Same list instance the activity fills; the adapter only reads it.
         */
        private List<Corrida> corridas;

        GanhoAdapter(List<Corrida> corridas) {
            this.corridas = corridas;
        }

        @androidx.annotation.NonNull
        @Override
        public ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ganho, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull ViewHolder holder, int position) {
            Corrida c = corridas.get(position);
            holder.txtOrigem.setText(c.origem);
            // The destination line also carries the passenger name, which defaults to "Passageiro"
            // when the server omits it.
            holder.txtDestino.setText(c.destino + " - " + c.passageiro);
            holder.txtValor.setText(String.format(Locale.getDefault(), "R$ %.2f", c.valor));

            // Formata data
            try {
                // Timestamps are expected as "yyyy-MM-dd HH:mm:ss" and are shown as day/month plus
                // time, without the year.
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date data = sdfInput.parse(c.data);
                SimpleDateFormat sdfOutput = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
                holder.txtData.setText(sdfOutput.format(data));
            } catch (Exception e) {
                // An empty or differently formatted timestamp makes parse throw, so the raw server
                // text is shown unchanged.
                holder.txtData.setText(c.data);
            }
        }

        @Override
        public int getItemCount() {
            return corridas.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtOrigem, txtDestino, txtValor, txtData;

            ViewHolder(View itemView) {
                super(itemView);
                txtOrigem = itemView.findViewById(R.id.txtOrigem);
                txtDestino = itemView.findViewById(R.id.txtDestino);
                txtValor = itemView.findViewById(R.id.txtValor);
                txtData = itemView.findViewById(R.id.txtData);
            }
        }
    }

    // ========== MODEL ==========
    static class Corrida {
        /**
         * data holds the raw "updated_at" text. valor is the ride's "valor_final", or 0 when
         * absent.
         */
        String origem, destino, data, passageiro;
        double valor;

        Corrida(String origem, String destino, double valor, String data, String passageiro) {
            this.origem = origem;
            this.destino = destino;
            this.valor = valor;
            this.data = data;
            this.passageiro = passageiro;
        }
    }
}
