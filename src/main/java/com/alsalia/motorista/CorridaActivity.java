/*
 * Shows a ride offer passed in as a JSON string extra and lets the driver accept or refuse it
 * through a remote JSON API. onCreate parses the extra through preencherDados, which fills the
 * labels and stores the ride id and coordinates in fields that the accept, refuse and navigation
 * handlers read later. aceitarCorrida and recusarCorrida each post on a background thread and
 * return to the main looper; acceptance opens AndamentoActivity with the same JSON, while refusal
 * closes the screen whatever the server answers. Back is swallowed so the driver has to pick one
 * of the buttons.
 */
package com.alsalia.motorista;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CorridaActivity extends AppCompatActivity {

    private static final String API_URL = "https://app.corridas.example/api/";

    private TextView txtValor, txtOrigem, txtDestino, txtDistancia, txtPassageiro;
    private Button btnAceitar, btnRecusar, btnMaps, btnWaze;

    private SharedPreferences prefs;
    private int corridaId;
    /**
     * Coordinates default to 0 when absent, and the navigation buttons treat a latitude of 0 as
     * missing.
     */
    private double origemLat, origemLng, destinoLat, destinoLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);

        setContentView(R.layout.activity_corrida);

        txtValor = findViewById(R.id.txtValor);
        txtOrigem = findViewById(R.id.txtOrigem);
        txtDestino = findViewById(R.id.txtDestino);
        txtDistancia = findViewById(R.id.txtDistancia);
        txtPassageiro = findViewById(R.id.txtPassageiro);
        btnAceitar = findViewById(R.id.btnAceitar);
        btnRecusar = findViewById(R.id.btnRecusar);
        btnMaps = findViewById(R.id.btnMaps);
        btnWaze = findViewById(R.id.btnWaze);

        // The ride arrives as raw JSON text; it stays in the intent so acceptance can forward it
        // unchanged.
        String corridaJson = getIntent().getStringExtra("corrida");

        // A missing extra or unparseable JSON shows a toast and finishes; the return skips wiring
        // the buttons.
        if (corridaJson != null) {
            try {
                JSONObject corrida = new JSONObject(corridaJson);
                preencherDados(corrida);
            } catch (JSONException e) {
                Toast.makeText(this, "Erro ao carregar corrida", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(this, "Corrida nao encontrada", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        btnAceitar.setOnClickListener(v -> aceitarCorrida());
        btnRecusar.setOnClickListener(v -> recusarCorrida());
        btnMaps.setOnClickListener(v -> {
            // Both latitudes must be nonzero. Doubles are concatenated with Java's default
            // formatting, so origin -23.5,-46.6 and destination -23.6,-46.7 give
            // origin=-23.5,-46.6&destination=-23.6,-46.7.
            if (origemLat != 0 && destinoLat != 0) {
                String uri = "https://www.google.com/maps/dir/?api=1"
                        + "&origin=" + origemLat + "," + origemLng
                        + "&destination=" + destinoLat + "," + destinoLng
                        + "&travelmode=driving";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });
        btnWaze.setOnClickListener(v -> {
            // Only the destination latitude is checked, and only the destination is sent.
            if (destinoLat != 0) {
                String uri = "https://waze.com/ul?ll=" + destinoLat + "," + destinoLng + "&navigate=yes";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });
    }

    /**
     * opt* lookups return defaults instead of throwing for missing keys, so a missing valor shows
     * R$ 0.00 and a missing corrida_id leaves 0, which is then sent in requests.
     */
    private void preencherDados(JSONObject corrida) {
        try {
            corridaId = corrida.optInt("corrida_id", 0);
            String origem = corrida.optString("origem", "Nao informado");
            String destino = corrida.optString("destino", "Nao informado");
            String valor = corrida.optString("valor", "0.00");
            String distancia = corrida.optString("distancia", "0");
            String passageiro = corrida.optString("passageiro_nome", "Passageiro");

            origemLat = corrida.optDouble("origem_lat", 0);
            origemLng = corrida.optDouble("origem_lng", 0);
            destinoLat = corrida.optDouble("destino_lat", 0);
            destinoLng = corrida.optDouble("destino_lng", 0);

            txtOrigem.setText("ORIGEM: " + origem);
            txtDestino.setText("DESTINO: " + destino);
            txtValor.setText("R$ " + valor);
            txtDistancia.setText("DISTANCIA: " + distancia + " km");
            txtPassageiro.setText("PASSAGEIRO: " + passageiro);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void aceitarCorrida() {
        // Requires a driver id saved in preferences; without one nothing is sent.
        String motoristaId = prefs.getString("motorista_id", "");
        if (motoristaId.isEmpty()) {
            Toast.makeText(this, "Erro: motorista nao logado", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled and relabeled while the request runs; every failure path below restores ACEITAR
        // and re-enables it.
        btnAceitar.setEnabled(false);
        btnAceitar.setText("ACEITANDO...");

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "corrida-aceitar.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // These requests allow 15 seconds for connect and read, longer than the chat's 10.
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

                JSONObject resposta = new JSONObject(response.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // The has check makes a reply without sucesso count as a refusal instead
                        // of throwing.
                        if (resposta.has("sucesso") && resposta.getBoolean("sucesso")) {
                            Toast.makeText(this, "Corrida aceita!", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(this, AndamentoActivity.class);
                            // Forwards the original extra string, not a re-serialized copy; finish
                            // then removes this screen after the next one starts.
                            intent.putExtra("corrida", getIntent().getStringExtra("corrida"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            btnAceitar.setEnabled(true);
                            btnAceitar.setText("ACEITAR");
                            // The error text falls back to a fixed message when the reply has no
                            // erro field.
                            String erro = resposta.optString("erro", "Erro desconhecido");
                            Toast.makeText(this, erro, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        btnAceitar.setEnabled(true);
                        btnAceitar.setText("ACEITAR");
                        Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                // Network failures, HTTP error statuses and unparseable bodies all land here.
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnAceitar.setEnabled(true);
                    btnAceitar.setText("ACEITAR");
                    Toast.makeText(this, "Erro de rede: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void recusarCorrida() {
        String motoristaId = prefs.getString("motorista_id", "");

        // Without a driver id nothing is sent and the screen just closes.
        if (motoristaId.isEmpty()) { finish(); return; }

        btnRecusar.setEnabled(false);

        new Thread(() -> {
            try {
                // The reply is read but never parsed, so its content has no effect.
                URL url = new URL(API_URL + "corrida-recusar.php");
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
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                );
                StringBuilder response = new StringBuilder();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    response.append(linha);
                }
                reader.close();

            } catch (Exception e) {
                // Failures are only logged to the stack trace.
                e.printStackTrace();
            }

            // Sits outside the try, so it runs after success and failure alike.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(this, "Corrida recusada", Toast.LENGTH_SHORT).show();
                finish();
            });

        }).start();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back gesture only shows this hint.
        Toast.makeText(this, "Aceite ou recuse a corrida", Toast.LENGTH_SHORT).show();
    }
}
