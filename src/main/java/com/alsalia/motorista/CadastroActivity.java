/*
 * Driver sign-up screen: validates name, phone, password and vehicle type locally, then posts them
 * as JSON to the registration endpoint on a background thread. On a successful reply it stores the
 * returned id, name, phone, token and vehicle type in the "alsalia_motorista" preferences with
 * logado set, then opens PainelActivity. Otherwise it re-enables the button and shows the server
 * or connection error.
 */
package com.alsalia.motorista;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class CadastroActivity extends AppCompatActivity {

    private static final String API_URL = "https://app.rotafacil.example/api/";
    private SharedPreferences prefs;
    private EditText edtNome, edtTelefone, edtSenha, edtConfirmarSenha, edtPlaca;
    private RadioGroup rgTipoVeiculo;
    private RadioButton rbCarro, rbMoto, rbOutro;
    private Button btnCadastrar, btnVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session fields written after registration go into this preferences file.
        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);

        setContentView(R.layout.activity_cadastro);

        edtNome = findViewById(R.id.edtNome);
        edtTelefone = findViewById(R.id.edtTelefone);
        edtSenha = findViewById(R.id.edtSenha);
        edtConfirmarSenha = findViewById(R.id.edtConfirmarSenha);
        edtPlaca = findViewById(R.id.edtPlaca);
        rgTipoVeiculo = findViewById(R.id.rgTipoVeiculo);
        rbCarro = findViewById(R.id.rbCarro);
        rbMoto = findViewById(R.id.rbMoto);
        rbOutro = findViewById(R.id.rbOutro);
        btnCadastrar = findViewById(R.id.btnCadastrar);
        btnVoltar = findViewById(R.id.btnVoltar);

        btnCadastrar.setOnClickListener(v -> fazerCadastro());
        btnVoltar.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    private void fazerCadastro() {
        String nome = edtNome.getText().toString().trim();
        // Every non-digit is stripped, e.g. "(11) 98765-4321" becomes "11987654321", which passes
        // the 11-digit check below.
        String telefone = edtTelefone.getText().toString().trim().replaceAll("[^0-9]", "");
        String senha = edtSenha.getText().toString();
        String confirmarSenha = edtConfirmarSenha.getText().toString();
        // The plate is optional and is sent uppercased, even if empty.
        String placa = edtPlaca.getText().toString().trim().toUpperCase();

        // The checks run in order and stop at the first failure, so the user sees one message at a
        // time.
        if (nome.isEmpty() || telefone.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha nome, telefone e senha", Toast.LENGTH_SHORT).show();
            return;
        }

        if (telefone.length() != 11) {
            Toast.makeText(this, "Telefone deve ter 11 digitos", Toast.LENGTH_SHORT).show();
            return;
        }

        if (senha.length() < 6) {
            Toast.makeText(this, "Senha deve ter no minimo 6 caracteres", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!senha.equals(confirmarSenha)) {
            Toast.makeText(this, "As senhas nao coincidem", Toast.LENGTH_SHORT).show();
            return;
        }

        int tipoSelecionado = rgTipoVeiculo.getCheckedRadioButtonId();
        // "carro" is used both when rbCarro is checked and when nothing is checked (id -1).
        String tipoVeiculo = "carro";
        if (tipoSelecionado == R.id.rbMoto) tipoVeiculo = "moto";
        else if (tipoSelecionado == R.id.rbOutro) tipoVeiculo = "outro";

        // Disabling the button blocks double submission until one of the three result paths
        // re-enables it.
        btnCadastrar.setEnabled(false);
        btnCadastrar.setText("CADASTRANDO...");

        final String tipo = tipoVeiculo;

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "motorista-cadastro.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject json = new JSONObject();
                json.put("nome", nome);
                json.put("telefone", telefone);
                json.put("senha", senha);
                json.put("tipo_veiculo", tipo);
                json.put("placa", placa);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                // A non-2xx status makes getInputStream throw, which lands in the outer catch with
                // the connection error message.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject resposta = new JSONObject(response.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        btnCadastrar.setEnabled(true);
                        btnCadastrar.setText("CADASTRAR");

                        // Reading id, nome, telefone and token with getString means a success
                        // reply missing any of them throws and shows the invalid-response message,
                        // after possibly partial editor puts that are never applied.
                        if (resposta.getBoolean("sucesso")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("logado", true);
                            editor.putString("motorista_id", resposta.getString("id"));
                            editor.putString("nome", resposta.getString("nome"));
                            editor.putString("telefone", resposta.getString("telefone"));
                            editor.putString("token", resposta.getString("token"));
                            editor.putString("tipo_veiculo", resposta.optString("tipo_veiculo", "carro"));
                            editor.apply();

                            Toast.makeText(this, "Cadastro realizado! Bem-vindo, " + resposta.getString("nome") + "!", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(this, PainelActivity.class));
                            finish();
                        } else {
                            // A failure reply without "erro" also throws and falls into the
                            // invalid-response branch.
                            Toast.makeText(this, resposta.getString("erro"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        btnCadastrar.setEnabled(true);
                        btnCadastrar.setText("CADASTRAR");
                        Toast.makeText(this, "Erro no servidor: resposta invalida", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // Covers URL, connection, timeout (15 s each) and parse failures; the message
                // shown is the raw exception text.
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnCadastrar.setEnabled(true);
                    btnCadastrar.setText("CADASTRAR");
                    Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
