/*
 * Shows the driver's name and wallet balance from the "alsalia_motorista" preferences and, while
 * the online switch is on and the screen is resumed, polls the ride endpoint every 5 seconds on a
 * Timer thread. The switch listener and onResume start polling, and onPause and the switch stop
 * it. iniciarBusca cancels any earlier timer first, so only one Timer is scheduled at a time. A
 * ride found on the background thread is handed to the main looper, which checks that polling is
 * still on before stopping it and opening CorridaActivity with the ride JSON. onCreate also runs
 * the update checker, and onDestroy unregisters its receiver.
 */
package com.alsalia.motorista;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Driver's dashboard: shows the name and the wallet balance, opens earnings and top-up, runs the
 * update check and, while switchOnline is on and the screen is in front, polls the API for a ride
 * offered to this driver and opens it in CorridaActivity.
 */
public class PainelActivity extends AppCompatActivity {

    /**
     * Base of every API call; each endpoint name and its query are appended to it.
     */
    private static final String API_URL = "https://app.corridas.example/api/";

    private TextView txtNome, txtCarteira;
    private Switch switchOnline;
    private Button btnGanhos, btnRecarga;

    private SharedPreferences prefs;
    private AtualizacaoChecker atualizacaoChecker;
    private Timer timerCorridas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file that the login screen and the tests write; it is read again in
        // onResume and on every poll.
        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);
        setContentView(R.layout.activity_painel);

        txtNome = findViewById(R.id.txtNome);
        txtCarteira = findViewById(R.id.txtCarteira);
        switchOnline = findViewById(R.id.switchOnline);
        btnGanhos = findViewById(R.id.btnGanhos);
        btnRecarga = findViewById(R.id.btnRecarga);

        // Toggling acts at once; if the switch stays on while the screen is paused, onResume
        // restarts the polling.
        switchOnline.setOnCheckedChangeListener((botao, online) -> {
            if (online) iniciarBusca();
            else pararBusca();
        });
        btnGanhos.setOnClickListener(v -> startActivity(new Intent(this, GanhosActivity.class)));
        btnRecarga.setOnClickListener(v -> startActivity(new Intent(this, RecargaActivity.class)));

        // limparApkAntigo runs before verificar; the update test shows that an APK left from an
        // earlier download is gone once the dashboard opens again.
        atualizacaoChecker = new AtualizacaoChecker(this);
        atualizacaoChecker.limparApkAntigo();
        atualizacaoChecker.verificar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        txtNome.setText(prefs.getString("nome", ""));
        // The balance is stored as a string, for example "20.0", and shown as R$ 20.00 with the
        // device locale's decimal separator; a non-numeric value would throw NumberFormatException
        // here.
        double saldo = Double.parseDouble(prefs.getString("carteira", "0"));
        txtCarteira.setText(String.format(Locale.getDefault(), "R$ %.2f", saldo));
        // The switch keeps its state across a pause, so this restarts the polling that onPause
        // stopped.
        if (switchOnline.isChecked()) iniciarBusca();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling whenever the dashboard leaves the front, so a hidden dashboard never opens
        // a ride.
        pararBusca();
    }

    private void iniciarBusca() {
        // Cancels any running timer first, so a second start (from the listener and from onResume)
        // does not leave two timers polling.
        pararBusca();
        timerCorridas = new Timer();
        // A delay of 0 polls at once and then every 5000 ms; all ticks run on the Timer's single
        // thread, so a slow request (up to 10 s to connect plus 10 s to read) delays the ticks
        // after it.
        timerCorridas.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                buscarCorrida();
            }
        }, 0, 5000);
    }

    private void pararBusca() {
        if (timerCorridas != null) {
            timerCorridas.cancel();
            timerCorridas = null;
        }
    }

    /** Runs on the timer's thread. */
    private void buscarCorrida() {
        try {
            // With no stored id, the query is sent with an empty motorista_id value.
            String motoristaId = prefs.getString("motorista_id", "");
            URL url = new URL(API_URL + "corrida-disponivel.php?motorista_id=" + motoristaId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // getInputStream throws on an HTTP error status, which ends in the catch below, like
            // any network or JSON failure.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String linha;
            while ((linha = reader.readLine()) != null) {
                response.append(linha);
            }
            reader.close();

            // Lines are joined without separators, which does not matter for JSON.
            JSONObject resp = new JSONObject(response.toString());
            // A ride is taken only when "sucesso" is true and "corrida" is an object; anything
            // else returns, and the next tick asks again.
            JSONObject corrida = resp.optBoolean("sucesso") ? resp.optJSONObject("corrida") : null;
            if (corrida == null) return;

            // Views and startActivity must be used on the main thread, and timerCorridas is only
            // changed there, so the check inside the post sees its current state.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The switch may have been turned off, or the screen left, while the request ran.
                if (timerCorridas == null) return;
                // Stops polling so that the next tick does not open the same ride again while
                // CorridaActivity is in front.
                pararBusca();
                Intent it = new Intent(this, CorridaActivity.class);
                // The ride travels as JSON text; CorridaActivity reads fields such as corrida_id,
                // origin and passenger from it.
                it.putExtra("corrida", corrida.toString());
                startActivity(it);
            });
        } catch (Exception e) {
            // Silencioso: the next tick tries again
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver that the checker holds for this activity.
        atualizacaoChecker.unregisterReceiver();
    }
}
