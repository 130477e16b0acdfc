/*
 * Checks a remote version endpoint at most once per 30 minutes, offers an update dialog when the
 * server's versionCode is higher than the installed one, then downloads the APK through
 * DownloadManager. When the download-complete broadcast arrives, it checks the file's SHA-256 and
 * signing certificates and hands it to the system installer. A failed download or check makes a
 * single retry from the mirror URL. State is shared through the "alsalia_update" preferences: the
 * last-check timestamp, plus the path of the APK sent to the installer, which limparApkAntigo
 * later deletes.
 */
package com.alsalia.motorista;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public class AtualizacaoChecker {

    private static final String PREFS_UPDATE = "alsalia_update";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms between network checks.
     */
    private static final long INTERVALO_VERIFICACAO = 30 * 60 * 1000; // 30 minutos

    private Activity activity;
    /**
     * Selects which entry under "versoes" in the server response applies to this app, and is also
     * embedded in the downloaded file name.
     */
    private String tipoApp = "motorista";
    private int versaoAtual;
    /**
     * Stays -1 until a download is enqueued; the receiver reacts only to broadcasts carrying this
     * exact id.
     */
    private long downloadId = -1;
    private BroadcastReceiver downloadReceiver;
    /**
     * Set while a request is in flight so repeated calls to verificar start no second thread; it
     * is reset only on the main thread.
     */
    private boolean verificando = false;

    public AtualizacaoChecker(Activity activity) {
        this.activity = activity;
        this.versaoAtual = getVersaoAtual();
    }

    private int getVersaoAtual() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falling back to 1 means any server versionCode of 2 or more will prompt an update.
            return 1;
        }
    }

    /**
     * Returns immediately when a check is running or the throttle window has not passed; otherwise
     * it fetches and parses JSON off the main thread and posts the result back to it.
     */
    public void verificar() {
        if (verificando) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE);
        long ultimaVerificacao = prefs.getLong("ultima_verificacao", 0);
        long agora = System.currentTimeMillis();

        // Example: if the last check was stored at minute 0, calls at minute 10 or 29 return here,
        // and a call at minute 30 proceeds.
        if (agora - ultimaVerificacao < INTERVALO_VERIFICACAO) return;

        verificando = true;

        new Thread(() -> {
            try {
                URL url = new URL("https://app.rotafacil.example/api/versao.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject resposta = new JSONObject(response.toString());

                // The timestamp is saved only after a successful parse, so a network or JSON
                // failure leaves the old value and the next call tries again.
                new Handler(Looper.getMainLooper()).post(() -> {
                    verificando = false;
                    salvarTimestampVerificacao();
                    processarRespostaVersao(resposta);
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> verificando = false);
            }
        }).start();
    }

    private void salvarTimestampVerificacao() {
        activity.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE)
            .edit()
            .putLong("ultima_verificacao", System.currentTimeMillis())
            .apply();
    }

    /**
     * versionCode, versionName, url_download, changelog and obrigatoria are required; if any is
     * missing, getX throws, the exception is only printed and no dialog appears.
     */
    private void processarRespostaVersao(JSONObject resposta) {
        try {
            JSONObject versoes = resposta.getJSONObject("versoes");
            JSONObject info = versoes.getJSONObject(tipoApp);

            int versaoServidor = info.getInt("versionCode");
            String versaoNome = info.getString("versionName");
            String urlDownload = info.getString("url_download");
            // Without a mirror the main URL is reused, so a retry downloads from the same address.
            String urlMirror = info.optString("url_download_mirror", urlDownload);
            String changelog = info.getString("changelog");
            boolean obrigatoria = info.getBoolean("obrigatoria");
            String hashSha256 = info.optString("hash_sha256", "");
            String mensagemNormal = info.optString("mensagem_update", "Uma nova versao esta disponivel! Atualize para aproveitar as novidades.");
            // Mandatory updates use the forced message, falling back to the normal one.
            String mensagemForcada = info.optString("mensagem_update_forcado", mensagemNormal);

            if (versaoServidor > versaoAtual) {
                // Equal or lower server versions do nothing.
                mostrarDialogAtualizacao(versaoNome, changelog, urlDownload, urlMirror, obrigatoria, hashSha256, obrigatoria ? mensagemForcada : mensagemNormal);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mandatory updates get only the download button and cannot be dismissed by back, outside
     * touch or cancel; optional ones also offer "later" and "don't remind".
     */
    private void mostrarDialogAtualizacao(String versaoNome, String changelog, String urlDownload, String urlMirror, boolean obrigatoria, String hashSha256, String mensagem) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Nova versao disponivel!");
            builder.setIcon(android.R.drawable.ic_dialog_info);

            String msg = mensagem + "\n\nVersao: " + versaoNome + "\n\nNovidades:\n" + changelog;
            builder.setMessage(msg);

            builder.setPositiveButton("ATUALIZAR AGORA", (dialog, which) -> {
                baixarAtualizacao(urlDownload, urlMirror, hashSha256);
            });

            if (!obrigatoria) {
                builder.setNegativeButton("DEPOIS", (dialog, which) -> dialog.dismiss());
                builder.setNeutralButton("NAO LEMBRAR", (dialog, which) -> {
                    activity.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE)
                        .edit()
                        .putLong("ultima_verificacao", System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000))
                        .apply();
                    dialog.dismiss();
                });
            } else {
                builder.setCancelable(false);
                builder.setOnKeyListener((dialog, keyCode, event) -> {
                    // Consuming KEYCODE_BACK keeps the mandatory dialog on screen.
                    if (keyCode == KeyEvent.KEYCODE_BACK) return true;
                    return false;
                });
            }

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(!obrigatoria);
            dialog.show();
        });
    }

    private void baixarAtualizacao(String urlDownload, String urlMirror, String hashSha256) {
        // The current millis make each file name unique, so a mirror retry never collides with the
        // earlier file.
        String nomeArquivo = "rotafacil-" + tipoApp + "-v" + System.currentTimeMillis() + ".apk";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlDownload));
        request.setTitle("Atualizando Rota Facil Motorista");
        request.setDescription("Baixando nova versao...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nomeArquivo);
        request.setMimeType("application/vnd.android.package-archive");
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = dm.enqueue(request);

        Toast.makeText(activity, "Download iniciado...", Toast.LENGTH_SHORT).show();

        // Remove o receiver do download anterior para que ele nao reaja a este download
        unregisterReceiver();

        // DownloadManager broadcasts completion for every download, so the id check filters out
        // others.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    verificarEInstalar(nomeArquivo, hashSha256, urlMirror);
                }
            }
        };

        ContextCompat.registerReceiver(activity, downloadReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs after completion without querying the download status; the file's existence stands in
     * for success. Each retry passes an empty mirror, so at most one fallback download happens per
     * update.
     */
    private void verificarEInstalar(String nomeArquivo, String hashEsperado, String urlMirror) {
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nomeArquivo);

        if (!apkFile.exists()) {
            Toast.makeText(activity, "Download falhou. Tentando mirror...", Toast.LENGTH_SHORT).show();
            if (urlMirror != null && !urlMirror.isEmpty()) {
                baixarAtualizacao(urlMirror, "", hashEsperado);
            }
            return;
        }

        // An empty expected hash skips the digest check, leaving only the signature comparison.
        if (!hashEsperado.isEmpty()) {
            String hashReal = calcularHashSHA256(apkFile);
            // The computed hex is lowercase, so case is ignored; a digest failure returns "" and
            // counts as a mismatch.
            if (!hashReal.equalsIgnoreCase(hashEsperado)) {
                Toast.makeText(activity, "Hash nao corresponde. Tentando mirror...", Toast.LENGTH_LONG).show();
                apkFile.delete();
                if (urlMirror != null && !urlMirror.isEmpty()) {
                    baixarAtualizacao(urlMirror, "", hashEsperado);
                }
                return;
            }
        }

        if (!assinaturaConfere(apkFile)) {
            Toast.makeText(activity, "Assinatura do arquivo nao corresponde. Tentando mirror...", Toast.LENGTH_LONG).show();
            apkFile.delete();
            if (urlMirror != null && !urlMirror.isEmpty()) {
                baixarAtualizacao(urlMirror, "", hashEsperado);
            }
            return;
        }

        instalarApk(apkFile);
    }

    /**
     * Accepts the file only if it parses as an APK with the same package name as this app and a
     * signature array equal, element by element and in order, to the installed one; any exception
     * means rejection.
     */
    private boolean assinaturaConfere(File apkFile) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo arquivo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo instalado = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (arquivo == null || arquivo.signatures == null || arquivo.signatures.length == 0
                    || instalado.signatures == null || instalado.signatures.length == 0) {
                return false;
            }
            if (!activity.getPackageName().equals(arquivo.packageName)) return false;
            return Arrays.equals(arquivo.signatures, instalado.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the file in 8 KB chunks and returns the digest as 64 lowercase hex characters, or ""
     * on any error.
     */
    private String calcularHashSHA256(File arquivo) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(arquivo);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            fis.close();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest.digest()) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void instalarApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The authority must match a FileProvider declared with the package name plus
        // ".fileprovider".
        Uri uriApk = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider",
            apkFile);

        intent.setDataAndType(uriApk, "application/vnd.android.package-archive");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the unknown-sources permission the user is sent to settings and no install
            // starts; the file is not recorded for deletion, and the download must be triggered
            // again after granting.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Intent permissaoIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(permissaoIntent);
                Toast.makeText(activity, "Permita instalacao de fontes desconhecidas para continuar", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Recorded before launching the installer so limparApkAntigo can remove the file later.
        activity.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE)
            .edit()
            .putString("apk_para_deletar", apkFile.getAbsolutePath())
            .apply();

        activity.startActivity(intent);
        Toast.makeText(activity, "Instalando atualizacao...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the APK recorded by instalarApk, if it still exists, and clears the key so this runs
     * once per install.
     */
    public void limparApkAntigo() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE);
        String caminhoApk = prefs.getString("apk_para_deletar", "");
        if (!caminhoApk.isEmpty()) {
            File apkAntigo = new File(caminhoApk);
            if (apkAntigo.exists()) apkAntigo.delete();
            prefs.edit().remove("apk_para_deletar").apply();
        }
    }

    /**
     * Exceptions are swallowed because the receiver may already be unregistered; the field is not
     * cleared, so repeated calls hit that path.
     */
    public void unregisterReceiver() {
        if (downloadReceiver != null) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {}
        }
    }
}
