/*
 * Logs a driver in by phone and password, or skips the form when a previous login is stored. On a
 * fresh start it shows the form, checks the input locally, posts it as JSON to the login endpoint
 * on a background thread, and handles the reply on the main thread. A successful reply saves the
 * session in the shared "alsalia_motorista" preferences, where GanhosActivity reads the driver id,
 * and then opens PainelActivity.
 */
package com.alsalia.motorista;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class MainActivity extends AppCompatActivity {

    private EditText edtTelefone, edtSenha;
    private Button btnLogin, btnCadastro;
    private CheckBox chkLembrar;
    private SharedPreferences prefs;
    private static final String API_URL = "https://app.corridas.example/api/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);

        // JA LOGADO
        boolean logado = prefs.getBoolean("logado", false);
        String motoristaId = prefs.getString("motorista_id", null);

        // Skipping login needs both the flag and a stored id. finish removes this screen so Back
        // does not return to the form, and return stops before setContentView, so the form is
        // never inflated.
        if (logado && motoristaId != null) {
            startActivity(new Intent(this, PainelActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        edtTelefone = findViewById(R.id.edtTelefone);
        edtSenha    = findViewById(R.id.edtSenha);
        btnLogin    = findViewById(R.id.btnLogin);
        btnCadastro = findViewById(R.id.btnCadastro);
        chkLembrar  = findViewById(R.id.chkLembrar);

        // Recupera telefone salvo
        String telSalvo = prefs.getString("telefone", "");
        // A stored phone means the box was checked at the last successful login, so it starts
        // checked to keep the phone on the next save.
        if (!telSalvo.isEmpty()) {
            edtTelefone.setText(telSalvo);
            chkLembrar.setChecked(true);
        }

        btnLogin.setOnClickListener(v -> fazerLogin());
        btnCadastro.setOnClickListener(v -> {
            startActivity(new Intent(this, CadastroActivity.class));
        });
    }

    private void fazerLogin() {
        String telefone = edtTelefone.getText().toString().trim();
        String senha    = edtSenha.getText().toString().trim();

        // Trimmed values are checked, so input made only of spaces counts as empty.
        if (telefone.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the length is checked. An 11-character entry passes even if it contains non-digits,
        // while a number typed with separators fails because those characters count.
        if (telefone.length() != 11) {
            Toast.makeText(this, "Telefone deve ter 11 digitos", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button blocks a second concurrent login request; every completion path
        // below re-enables it.
        btnLogin.setEnabled(false);
        btnLogin.setText("ENTRANDO...");

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "motorista-login.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject body = new JSONObject();
                body.put("telefone", telefone);
                body.put("senha", senha);

                // Writing the body opens the connection and sends the POST. The credentials travel
                // only in the JSON body, not in the URL.
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                );
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject json = new JSONObject(response.toString());

                // A missing "sucesso", "id", "nome" or "token" raises JSONException and ends in
                // the invalid-response toast.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        btnLogin.setEnabled(true);
                        btnLogin.setText("ENTRAR");

                        if (json.getBoolean("sucesso")) {
                            // Edits are staged and only applied after every required field is
                            // read, so a reply missing "id", "nome" or "token" leaves the stored
                            // session untouched.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("logado", true);
                            editor.putString("motorista_id", json.getString("id"));
                            editor.putString("nome", json.getString("nome"));
                            // Unchecking the box removes a previously remembered phone.
                            if (chkLembrar.isChecked()) editor.putString("telefone", telefone);
                            else editor.remove("telefone");
                            editor.putString("token", json.getString("token"));
                            // Vehicle type is optional in the reply and defaults to "carro".
                            editor.putString("tipo_veiculo", json.optString("tipo_veiculo", "carro"));
                            // apply writes to disk asynchronously, but the in-memory preferences
                            // update at once, so the next screen sees the new values.
                            editor.apply();

                            Toast.makeText(this, "Bem-vindo, " + json.getString("nome") + "!", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(this, PainelActivity.class));
                            finish();
                        } else {
                            // Server-side refusals carry their text in "erro"; a missing key falls
                            // into the catch below.
                            Toast.makeText(this, json.getString("erro"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        btnLogin.setEnabled(true);
                        btnLogin.setText("ENTRAR");
                        Toast.makeText(this, "Erro no servidor: resposta invalida", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // Network, timeout, HTTP-status and body-parse errors arrive here. The button is
                // restored before the message is shown.
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnLogin.setEnabled(true);
                    btnLogin.setText("ENTRAR");
                    Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
