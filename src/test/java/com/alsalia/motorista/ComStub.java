package com.alsalia.motorista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.alsalia.motorista.stub.ServidorStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Base of the tests that run the activities against the stub server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class ComStub {

    private final List<ActivityController<?>> abertas = new ArrayList<>();

    @Before
    public void iniciarStub() throws Exception {
        ServidorStub.iniciar(System.getProperty("stub.keystore"));
        ServidorStub.limpar();
    }

    /** Destroys the screens a test opened, so that their timers stop. */
    @After
    public void fecharTelas() {
        for (ActivityController<?> c : abertas) c.pause().stop().destroy();
    }

    /** A call to the API as the passenger's app or another driver makes it. */
    static JSONObject api(String endpoint, JSONObject corpo) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://app.corridas.example/api/" + endpoint).openConnection();
        if (corpo != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The app's session, as its screens read it. */
    static SharedPreferences sessao() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("alsalia_motorista", Context.MODE_PRIVATE);
    }

    /** An amount as the screens show it. */
    static String reais(double valor) {
        return String.format(Locale.getDefault(), "R$ %.2f", valor);
    }

    /** Signs a driver up through the API and stores the session as the login screen does. */
    static String entrarComo(String nome, String telefone) throws Exception {
        JSONObject r = api("motorista-cadastro.php", new JSONObject()
                .put("nome", nome).put("telefone", telefone).put("senha", "segredo"));
        sessao().edit().putBoolean("logado", true).putString("motorista_id", r.getString("id"))
                .putString("nome", nome).apply();
        return r.getString("id");
    }

    /** A ride created through the passenger call. */
    static int criarCorrida(String origem, double valor) throws Exception {
        return api("passageiro-corrida-criar.php", new JSONObject()
                .put("origem", origem).put("destino", "Centro").put("valor", valor).put("distancia", "4.2")
                .put("passageiro_nome", "Bia").put("origem_lat", -23.5).put("origem_lng", -46.6)
                .put("destino_lat", -23.6).put("destino_lng", -46.7)).getInt("corrida_id");
    }

    /** The ride as the dashboard receives it. */
    static String corridaOferecida(String motoristaId) throws Exception {
        return api("corrida-disponivel.php?motorista_id=" + motoristaId, null).getJSONObject("corrida").toString();
    }

    <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        return controlar(tela, intent).get();
    }

    <T extends Activity> ActivityController<T> controlar(Class<T> tela, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(tela, intent).setup();
        abertas.add(c);
        return c;
    }

    static Intent comCorrida(String corridaJson) {
        return new Intent().putExtra("corrida", corridaJson);
    }

    /** Runs the main looper until the condition holds, as the activities' threads post to it. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < limite);
            Thread.sleep(50);
        }
    }

    /** Waits for the activity to start another screen and returns that intent. */
    static Intent esperarTela(Activity a) throws InterruptedException {
        Intent[] aberta = new Intent[1];
        esperar(() -> (aberta[0] = shadowOf(a).getNextStartedActivity()) != null);
        return aberta[0];
    }

    static void preencher(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static String texto(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static void clicar(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Confirms the dialog in front. */
    static void confirmar() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
