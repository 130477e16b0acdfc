/*
 * Lets the driver top up a wallet by Pix. The current balance is read from SharedPreferences under
 * "carteira". An amount is typed or picked with quick buttons, then posted with the driver ID to
 * the server, and the returned Pix payload is drawn as a QR image. After that the server is asked
 * for the payment status every 5 seconds and on each tap of the verify button. Requests run on
 * plain threads and post their results to the main looper, where the screen and the charge fields
 * are updated. txidAtual links the two calls: gerarPix sets it, verificarPagamento sends it and
 * clears it on the first paid reply, then adds valorAtual to the stored balance.
 */
package com.alsalia.motorista;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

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

public class RecargaActivity extends AppCompatActivity {

    /**
     * Both endpoints are built from this base by appending a script name such as "pix-gerar.php".
     */
    private static final String API_URL = "https://servidor.example/api/";

    private TextView txtSaldoAtual, txtValorPix, txtStatusPix;
    private EditText edtValor;
    private Button btn10, btn20, btn50, btnGerarPix, btnVerificar, btnVoltar;
    private ImageView imgQrCode;
    private LinearLayout layoutQrCode;
    private ProgressBar progressVerificar;

    /**
     * Holds the driver's "motorista_id" and the wallet balance "carteira", which is kept as a
     * string, not a number.
     */
    private SharedPreferences prefs;
    /**
     * An empty value means no charge is waiting (none made yet, or the last one already credited),
     * and verificarPagamento returns early while it is empty.
     */
    private String txidAtual = "";
    /**
     * Amount of the charge that txidAtual refers to. Both are set in the same main-thread post, so
     * the amount credited on confirmation belongs to that charge.
     */
    private double valorAtual = 0;
    /**
     * At most one timer is held here. It is replaced when a new charge starts and cancelled on
     * payment and in onDestroy.
     */
    private Timer timerVerificacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be assigned before the balance is read below.
        prefs = getSharedPreferences("alsalia_motorista", MODE_PRIVATE);
        setContentView(R.layout.activity_recarga);

        txtSaldoAtual = findViewById(R.id.txtSaldoAtual);
        txtValorPix = findViewById(R.id.txtValorPix);
        txtStatusPix = findViewById(R.id.txtStatusPix);
        edtValor = findViewById(R.id.edtValor);
        btn10 = findViewById(R.id.btn10);
        btn20 = findViewById(R.id.btn20);
        btn50 = findViewById(R.id.btn50);
        btnGerarPix = findViewById(R.id.btnGerarPix);
        btnVerificar = findViewById(R.id.btnVerificar);
        btnVoltar = findViewById(R.id.btnVoltar);
        imgQrCode = findViewById(R.id.imgQrCode);
        layoutQrCode = findViewById(R.id.layoutQrCode);
        progressVerificar = findViewById(R.id.progressVerificar);

        // Mostra saldo atual
        double saldo = Double.parseDouble(prefs.getString("carteira", "0"));
        // A stored "12.5" shows as "R$ 12.50", with the decimal separator taken from the default
        // locale.
        txtSaldoAtual.setText(String.format(Locale.getDefault(), "R$ %.2f", saldo));

        // Botoes de valor rapido
        btn10.setOnClickListener(v -> selecionarValor(10, btn10));
        btn20.setOnClickListener(v -> selecionarValor(20, btn20));
        btn50.setOnClickListener(v -> selecionarValor(50, btn50));

        // Gerar QR Pix
        btnGerarPix.setOnClickListener(v -> gerarPix());

        // Verificar pagamento
        btnVerificar.setOnClickListener(v -> verificarPagamento());

        // Voltar
        btnVoltar.setOnClickListener(v -> finish());
    }

    /**
     * Destaca o botao selecionado e preenche o campo
     */
    private void selecionarValor(double valor, Button btn) {
        // The cast drops the fraction, so 10.0 becomes "10" and gerarPix later parses back a whole
        // number.
        edtValor.setText(String.valueOf((int) valor));
        // Destaca botao selecionado
        btn10.setBackgroundTintList(ColorStateList.valueOf(0xFF1A1A2E));
        btn20.setBackgroundTintList(ColorStateList.valueOf(0xFF1A1A2E));
        btn50.setBackgroundTintList(ColorStateList.valueOf(0xFF1A1A2E));
        btn.setBackgroundTintList(ColorStateList.valueOf(0xFFFF6B00));
    }

    /**
     * Chama pix-gerar.php no servidor e recebe o QR Code
     */
    private void gerarPix() {
        String valorStr = edtValor.getText().toString().trim();
        // An empty field stops here before any request is made.
        if (valorStr.isEmpty()) { Toast.makeText(this, "Digite um valor", Toast.LENGTH_SHORT).show(); return; }

        double valor;
        try { valor = Double.parseDouble(valorStr); } catch (NumberFormatException e) { Toast.makeText(this, "Valor invalido", Toast.LENGTH_SHORT).show(); return; }
        // Amounts under 1 are rejected: "0.5" stops here, while "1" goes on.
        if (valor < 1) { Toast.makeText(this, "Valor minimo R$ 1,00", Toast.LENGTH_SHORT).show(); return; }

        String motoristaId = prefs.getString("motorista_id", "");
        // An empty ID means none was saved, and the request is not sent without it.
        if (motoristaId.isEmpty()) { Toast.makeText(this, "Erro: ID do motorista nao encontrado", Toast.LENGTH_SHORT).show(); return; }

        // Disabling the button keeps repeated taps from starting parallel charges; the success and
        // failure posts both turn it back on.
        btnGerarPix.setEnabled(false);
        btnGerarPix.setText("GERANDO...");

        // The request runs off the main thread, and every view change is posted back to the main
        // looper.
        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "pix-gerar.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);

                JSONObject body = new JSONObject();
                body.put("motorista_id", motoristaId);
                body.put("valor", valor);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                // For non-2xx codes the error body is read, so a JSON reply with "erro" can still
                // be shown. A body that is not JSON throws and ends in the outer catch, which
                // shows it as a connection error.
                int code = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                    (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream(),
                    StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                JSONObject resp = new JSONObject(sb.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    btnGerarPix.setEnabled(true);
                    btnGerarPix.setText("GERAR PIX");
                    try {
                        // txid and amount are stored before polling starts, so the first tick
                        // already has a charge to check.
                        if (resp.getBoolean("sucesso")) {
                            txidAtual = resp.getString("txid");
                            valorAtual = valor;
                            String qrData = resp.getString("qrcode");

                            // Gera imagem QR Code
                            Bitmap bmp = gerarQrCode(qrData);
                            // If no bitmap is made, the panel is still shown and polling still
                            // starts, because checking the status only needs the txid.
                            if (bmp != null) imgQrCode.setImageBitmap(bmp);
                            else Toast.makeText(this, "Erro ao gerar imagem QR", Toast.LENGTH_SHORT).show();

                            txtValorPix.setText(String.format(Locale.getDefault(), "R$ %.2f", valor));
                            txtStatusPix.setText("Aguardando pagamento...");
                            txtStatusPix.setTextColor(0xFF888888);
                            layoutQrCode.setVisibility(View.VISIBLE);
                            progressVerificar.setVisibility(View.VISIBLE);

                            // This runs again for every new charge and replaces the earlier timer.
                            iniciarVerificacaoAutomatica();

                        } else {
                            Toast.makeText(this, resp.getString("erro"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Erro ao processar resposta do servidor", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnGerarPix.setEnabled(true);
                    btnGerarPix.setText("GERAR PIX");
                    Toast.makeText(this, "Erro de conexao: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Converte string Pix em imagem QR Code (Bitmap)
     */
    private Bitmap gerarQrCode(String conteudo) {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // A 400 by 400 image is requested, but the size used below is read back from the
            // matrix instead of assumed.
            BitMatrix matrix = writer.encode(conteudo, BarcodeFormat.QR_CODE, 400, 400);

            int largura = matrix.getWidth();
            int altura = matrix.getHeight();
            // RGB_565 is enough because only pure black and pure white pixels are written.
            Bitmap bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.RGB_565);

            for (int x = 0; x < largura; x++) {
                for (int y = 0; y < altura; y++) {
                    // Set cells of the matrix become black pixels and unset cells become white.
                    bmp.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifica automaticamente a cada 5 segundos se o pagamento foi confirmado
     * Para assim que o pagamento for confirmado
     */
    private void iniciarVerificacaoAutomatica() {
        // Without this cancel, making a second charge would leave two timers polling.
        if (timerVerificacao != null) timerVerificacao.cancel();
        timerVerificacao = new Timer();
        // The first check comes 5 seconds after the start, then one every 5 seconds. run()
        // executes on the Timer's own thread, and each tick starts a new request thread.
        timerVerificacao.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() { verificarPagamento(); }
        }, 5000, 5000); // a cada 5 segundos
    }

    /**
     * Consulta pix-verificar.php no servidor para saber se o pagamento foi confirmado
     */
    private void verificarPagamento() {
        // A manual tap while no charge is waiting does nothing.
        if (txidAtual.isEmpty()) return;
        // The copy pins the request, and the comparison after the reply, to the charge that was
        // waiting when the check began.
        String txid = txidAtual;

        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "pix-verificar.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Timeouts are shorter than for generation, so a check that hangs ends before the
                // next few ticks pile up.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject body = new JSONObject();
                body.put("txid", txid);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                // Only the success stream is read. On an HTTP error status getInputStream throws,
                // the outer catch ignores it, and the next tick tries again.
                BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                JSONObject resp = new JSONObject(sb.toString());

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // A reply with "sucesso" false changes nothing on screen.
                        if (resp.getBoolean("sucesso")) {
                            String status = resp.getString("status");
                            // Either status word counts as paid, in any letter case.
                            if (status.equalsIgnoreCase("pago") || status.equalsIgnoreCase("concluido")) {
                                // Only the first reply for the waiting charge credits it.
                                if (!txid.equals(txidAtual)) return;
                                // Once this is cleared, manual taps and any ticks still pending
                                // return at once, before sending a request.
                                txidAtual = "";
                                // Pagamento confirmado!
                                txtStatusPix.setText("PAGO!");
                                txtStatusPix.setTextColor(0xFF39FF14);
                                progressVerificar.setVisibility(View.GONE);
                                // The timer is stopped only after payment is confirmed; pending or
                                // other statuses keep it running.
                                if (timerVerificacao != null) timerVerificacao.cancel();

                                // Atualiza saldo local
                                double saldoAtual = Double.parseDouble(prefs.getString("carteira", "0"));
                                // With a stored balance of "12.5" and a charge of 20, "32.5" is
                                // saved and "R$ 32.50" is shown.
                                double novoSaldo = saldoAtual + valorAtual;
                                prefs.edit().putString("carteira", String.valueOf(novoSaldo)).apply();
                                txtSaldoAtual.setText(String.format(Locale.getDefault(), "R$ %.2f", novoSaldo));

                                Toast.makeText(this, "Recarga confirmada! R$ " + String.format(Locale.getDefault(), "%.2f", valorAtual), Toast.LENGTH_LONG).show();

                            } else if (status.equalsIgnoreCase("pendente")) {
                                // A pending status only resets the text and keeps polling.
                                txtStatusPix.setText("Aguardando pagamento...");
                            } else {
                                // Any other status is shown as received, for example "Status:
                                // expirado", and polling goes on.
                                txtStatusPix.setText("Status: " + status);
                            }
                        }
                    } catch (JSONException e) { /* ignora erro de parse */ }
                });

            } catch (Exception e) { /* ignora erro de conexao na verificacao */ }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer thread would otherwise keep polling and posting to views after the activity is
        // gone.
        if (timerVerificacao != null) timerVerificacao.cancel();
    }
}
