/*
 * Tests earnings, wallet top-up by Pix and the update check, each reached from PainelActivity; the
 * update check starts in its onCreate. finalizarCorrida pushes rides through accept, start and
 * finish on the stub so that earnings have data, and ServidorStub.relogio fixes the stub's clock
 * so that the day, week and month totals can be predicted. The top-up test reads the QR code back
 * and pays the charge through ServidorStub.pagar. The update tests serve an edited copy of the
 * stub's version file and play the DownloadManager's side in baixado. arquivoVersao is restored
 * after each test, and the update prefs are cleared whenever a version is served.
 */
package com.alsalia.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alsalia.motorista.stub.ServidorStub;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

/** Jobs 7 to 9, started from PainelActivity as the app starts them, against the stub server. */
public class PainelJobsTest extends ComStub {

    private static void finalizarCorrida(String motoristaId, double valor) throws Exception {
        // The same body is posted to each step, and each reply must report sucesso, so a refused
        // step fails here rather than as a wrong total.
        JSONObject corrida = new JSONObject().put("corrida_id", criarCorrida("Rua A", valor)).put("motorista_id", motoristaId);
        for (String passo : new String[] {"corrida-aceitar.php", "corrida-iniciar.php", "corrida-finalizar.php"}) {
            assertTrue(api(passo, corrida).getBoolean("sucesso"));
        }
    }

    @Test
    public void ganhosSomamCorridasFinalizadas() throws Exception {
        String ana = entrarComo("Ana", "11911112222");
        // A fixed clock puts both finished rides on the same day.
        Clock dia17 = Clock.fixed(Instant.parse("2026-12-17T12:00:00Z"), ZoneOffset.UTC);
        ServidorStub.relogio = dia17;
        finalizarCorrida(ana, 20);
        finalizarCorrida(ana, 30);
        PainelActivity painel = abrir(PainelActivity.class, new Intent());
        clicar(painel, R.id.btnGanhos);
        GanhosActivity ganhos = abrir(GanhosActivity.class, shadowOf(painel).getNextStartedActivity());
        // Waits on the count, which is filled after the reply; 20 + 30 gives a total of 50 and an
        // average of 25.
        esperar(() -> texto(ganhos, R.id.txtQtdCorridas).equals("2"));
        assertEquals(reais(50), texto(ganhos, R.id.txtTotalDia));
        assertEquals(reais(25), texto(ganhos, R.id.txtMedia));
        assertEquals(2, ((RecyclerView) ganhos.findViewById(R.id.recyclerGanhos)).getAdapter().getItemCount());

        ((TextView) ganhos.findViewById(R.id.txtTotalDia)).setText("");
        // The total was cleared just before, so the wait sees the week's reply rather than the
        // day's old text.
        clicar(ganhos, R.id.btnSemana);
        esperar(() -> texto(ganhos, R.id.txtTotalDia).equals(reais(50)));
        // A ride on the 2nd counts in the month alone.
        ServidorStub.relogio = Clock.offset(dia17, Duration.ofDays(-15));
        // This ride is finished with the clock 15 days earlier: still in the month, so the month
        // is 20 + 30 + 40 = 90 with an average of 90 / 3 = 30.
        finalizarCorrida(ana, 40);
        // The clock goes back so that the month is counted from the same reference day.
        ServidorStub.relogio = dia17;
        clicar(ganhos, R.id.btnMes);
        esperar(() -> texto(ganhos, R.id.txtTotalDia).equals(reais(90)));
        assertEquals(reais(30), texto(ganhos, R.id.txtMedia));

        // A new driver with no rides gets a count of 0, R$ 0.00 and an empty list.
        entrarComo("Bruno", "11933334444");
        GanhosActivity vazio = abrir(GanhosActivity.class, new Intent());
        esperar(() -> texto(vazio, R.id.txtQtdCorridas).equals("0"));
        assertEquals(reais(0), texto(vazio, R.id.txtTotalDia));
        assertEquals(0, ((RecyclerView) vazio.findViewById(R.id.recyclerGanhos)).getAdapter().getItemCount());
    }

    @Test
    public void recargaPixCreditaCarteiraSoDepoisDePaga() throws Exception {
        String ana = entrarComo("Ana", "11911112222");
        // The controller is kept so the dashboard can be stopped and later restarted around the
        // top-up.
        ActivityController<PainelActivity> painel = controlar(PainelActivity.class, new Intent());
        clicar(painel.get(), R.id.btnRecarga);
        RecargaActivity recarga = abrir(RecargaActivity.class, shadowOf(painel.get()).getNextStartedActivity());
        // The dashboard is stopped while the top-up screen is in front, as on a device.
        painel.pause().stop();

        clicar(recarga, R.id.btn20);
        // A preset button fills the amount field.
        assertEquals("20", texto(recarga, R.id.edtValor));
        clicar(recarga, R.id.btnGerarPix);
        esperar(() -> recarga.findViewById(R.id.layoutQrCode).getVisibility() == View.VISIBLE);
        assertEquals(reais(20), texto(recarga, R.id.txtValorPix));
        assertEquals("Aguardando pagamento...", texto(recarga, R.id.txtStatusPix));
        String payload = lerQrCode(recarga.findViewById(R.id.imgQrCode));
        // The second "|" field of the payload is the charge id that ServidorStub.pagar marks as
        // paid.
        String txid = payload.split("\\|")[1];

        clicar(recarga, R.id.btnVerificar);
        // An unpaid reply changes nothing on screen, so give it time to arrive.
        Thread.sleep(1000);
        // A condition that is always true just runs the main looper once, so the reply that
        // arrived is handled.
        esperar(() -> true);
        assertEquals("Aguardando pagamento...", texto(recarga, R.id.txtStatusPix));
        // An unpaid check credits nothing.
        assertEquals("0", sessao().getString("carteira", "0"));
        // A second charge that the server refuses leaves the first one's amount.
        sessao().edit().putString("motorista_id", "999").apply();
        clicar(recarga, R.id.btn50);
        clicar(recarga, R.id.btnGerarPix);
        esperar(() -> "Motorista nao encontrado".equals(ShadowToast.getTextOfLatestToast()));
        // The real id is put back so that the checks below credit Ana's wallet.
        sessao().edit().putString("motorista_id", ana).apply();

        ServidorStub.pagar(txid);
        // Two checks of the paid charge credit it once.
        clicar(recarga, R.id.btnVerificar);
        clicar(recarga, R.id.btnVerificar);
        Thread.sleep(1000);
        esperar(() -> texto(recarga, R.id.txtStatusPix).equals("PAGO!"));
        // Two checks of one paid charge leave "20.0", not "40.0", so it was credited once.
        assertEquals("20.0", sessao().getString("carteira", "0"));

        painel.restart().resume();
        // onResume reads "carteira" again and formats it the way reais does.
        assertEquals(reais(20), texto(painel.get(), R.id.txtCarteira));
    }

    /** Reads the QR code back with ZXing, as a phone's Pix reader would. */
    private static String lerQrCode(ImageView imagem) throws Exception {
        // Copies the bitmap's ARGB pixels; RGBLuminanceSource turns them into luminance,
        // HybridBinarizer into black and white, and QRCodeReader decodes the text.
        Bitmap bmp = ((BitmapDrawable) imagem.getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
    }

    /**
     * Captured when the test object is built, before any test replaces the file.
     */
    private final File versaoPadrao = ServidorStub.arquivoVersao;

    @After
    public void restaurarVersao() {
        // Puts back the stub's own file, so the next test sees its default versions.
        ServidorStub.arquivoVersao = versaoPadrao;
    }

    /** Serves a version of the stub's data file, and makes the next check due. */
    private void servirVersao(int versionCode, boolean obrigatoria, String hash) throws Exception {
        // Edits only the "motorista" entry under "versoes" in a copy of the default file.
        JSONObject dados = new JSONObject(new String(Files.readAllBytes(versaoPadrao.toPath()), StandardCharsets.UTF_8));
        dados.getJSONObject("versoes").getJSONObject("motorista").put("versionCode", versionCode)
                .put("versionName", versionCode + ".0").put("changelog", "Correcoes").put("obrigatoria", obrigatoria)
                .put("hash_sha256", hash);
        File arquivo = File.createTempFile("versao", ".json");
        Files.write(arquivo.toPath(), dados.toString().getBytes(StandardCharsets.UTF_8));
        ServidorStub.arquivoVersao = arquivo;
        // Clearing all of "alsalia_update" also removes "ultima_verificacao", the timestamp the
        // tests wait for.
        RuntimeEnvironment.getApplication().getSharedPreferences("alsalia_update", Context.MODE_PRIVATE).edit().clear().apply();
    }

    private AlertDialog esperarDialogo(AlertDialog anterior) throws InterruptedException {
        // getLatestDialog keeps returning the last dialog shown, so a new one is told apart by
        // comparing against the previous one.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != anterior);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void atualizacaoOferecidaSoParaVersaoMaisNova() throws Exception {
        // A versionCode of 1 brings no dialog and 2 does, so the check offers only codes above the
        // app's own.
        servirVersao(1, false, "");
        abrir(PainelActivity.class, new Intent());
        SharedPreferences update = RuntimeEnvironment.getApplication().getSharedPreferences("alsalia_update", Context.MODE_PRIVATE);
        // The timestamp shows the check ran; one more looper pass handles its reply before
        // asserting that no dialog appeared.
        esperar(() -> update.contains("ultima_verificacao"));
        esperar(() -> true);
        assertNull(ShadowDialog.getLatestDialog());

        servirVersao(2, false, "");
        abrir(PainelActivity.class, new Intent());
        AlertDialog opcional = esperarDialogo(null);
        String mensagem = ((TextView) opcional.findViewById(android.R.id.message)).getText().toString();
        assertTrue(mensagem.endsWith("Versao: 2.0\n\nNovidades:\nCorrecoes"));
        // An optional update leaves the negative button visible.
        assertEquals(View.VISIBLE, opcional.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        servirVersao(2, true, "");
        abrir(PainelActivity.class, new Intent());
        AlertDialog obrigatoria = esperarDialogo(opcional);
        // A mandatory update hides the negative button and makes the dialog impossible to cancel.
        assertEquals(View.GONE, obrigatoria.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(obrigatoria).isCancelable());
    }

    @Test
    public void atualizacaoConfereHashEAssinaturaAntesDeInstalar() throws Exception {
        // A temporary directory stands as external storage, so downloads have a real destination
        // on disk.
        File armazenamento = Files.createTempDirectory("sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(armazenamento.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(armazenamento.toPath());
        byte[] apk = "apk 2.0".getBytes(StandardCharsets.UTF_8);
        StringBuilder hash = new StringBuilder();
        // The hex SHA-256 of the test APK bytes is served as hash_sha256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
        Context app = RuntimeEnvironment.getApplication();
        // The installed app's signature and install permission, as the device has them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("a1b2")};
        // With install permission granted, the checker goes on to start the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        servirVersao(2, false, hash.toString());

        PainelActivity painel = abrir(PainelActivity.class, new Intent());
        esperarDialogo(null);
        // Confirming the dialog starts download 0.
        confirmar();
        // The first download gets other bytes, so the hash fails, the file is deleted and a second
        // download from another URL is requested.
        assertEquals("https://app.rotafacil.example/downloads/motorista.apk", baixado(0, "outro conteudo".getBytes(), null).toString());
        assertTrue(ShadowToast.showedToast("Hash nao corresponde. Tentando mirror..."));
        // The second download has the right bytes and the same signature as the installed app, so
        // the install intent is started.
        assertEquals("https://servidor.example/downloads/motorista.apk", baixado(1, apk, "a1b2").toString());
        Intent instalador = shadowOf(painel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        // The downloaded file's path is kept under "apk_para_deletar" for removal on a later
        // start.
        File apkBaixado = new File(app.getSharedPreferences("alsalia_update", Context.MODE_PRIVATE).getString("apk_para_deletar", ""));
        // The installer gets a content URI from the app's file provider, not a file path.
        assertEquals("content://com.alsalia.motorista.fileprovider/downloads/" + apkBaixado.getName(), instalador.getDataString());
        assertTrue(apkBaixado.exists());
        // Opening the dashboard again deletes the stored APK.
        abrir(PainelActivity.class, new Intent());
        assertFalse(apkBaixado.exists());

        // Second round: the bytes match the hash but the signature differs.
        servirVersao(2, false, hash.toString());
        abrir(PainelActivity.class, new Intent());
        esperarDialogo(null);
        confirmar();
        // The ids continue from the earlier requests in this test, so this download is number 2.
        baixado(2, apk, "c3d4");
        assertTrue(ShadowToast.showedToast("Assinatura do arquivo nao corresponde. Tentando mirror..."));
        // Only the URL of the mirror request is checked; that download is never completed.
        assertEquals("https://servidor.example/downloads/motorista.apk", baixado(3, null, null).toString());
    }

    /**
     * Plays the device for download number id: saves the bytes where the request asked, with the
     * signature its package parser would read, and broadcasts the completion. Returns the URL.
     */
    private static android.net.Uri baixado(long id, byte[] conteudo, String assinatura) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request count must be id + 1, so the download numbered id is the latest and no extra
        // request was made.
        assertEquals(id + 1, shadowOf(dm).getRequestCount());
        DownloadManager.Request pedido = shadowOf(dm).getRequest(id);
        // The file is written where the checker's request asked, which is where it looks for it.
        File destino = new File(shadowOf(pedido).getDestination().getPath());
        if (conteudo != null) {
            destino.getParentFile().mkdirs();
            Files.write(destino.toPath(), conteudo);
            if (assinatura != null) {
                PackageInfo arquivo = new PackageInfo();
                arquivo.packageName = app.getPackageName();
                arquivo.signatures = new Signature[] {new Signature(assinatura)};
                // Robolectric's package manager returns this info when the checker reads the
                // archive's signatures.
                shadowOf(app.getPackageManager()).setPackageArchiveInfo(destino.getAbsolutePath(), arquivo);
            }
            // A completion broadcast carrying the download id, addressed to the app's package.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            esperar(() -> true);
            // Any file without the installed app's signature, including a failed hash where
            // assinatura is null, must have been deleted.
            if (!"a1b2".equals(assinatura)) assertFalse(destino.exists());
        }
        return shadowOf(pedido).getUri();
    }
}

