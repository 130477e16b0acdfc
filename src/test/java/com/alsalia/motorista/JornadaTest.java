/*
 * Runs the driver app's screens end to end under Robolectric against the stub server from ComStub:
 * login and sign-up, the dashboard opening an offered ride, accepting, refusing and map links,
 * starting and finishing a ride, cancellation and the emergency dial, and chat. Each test creates
 * its data through ComStub.api, as the passenger or another driver would, opens real activities
 * with abrir, acts on their views and waits with esperar, because the activities post network
 * replies to the main looper. The session lives in shared preferences, so entrarComo switches
 * which driver the next screen acts for.
 */
package com.alsalia.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 to 6, each through the real activities against the stub server. */
public class JornadaTest extends ComStub {

    @Test
    public void loginGuardaSessaoEAbrePainel() throws Exception {
        // The account is created straight through the API, so the login screen has a phone and
        // password to check against.
        api("motorista-cadastro.php", new JSONObject().put("nome", "Ana").put("telefone", "11911112222").put("senha", "segredo"));
        MainActivity login = abrir(MainActivity.class, new Intent());
        preencher(login, R.id.edtTelefone, "11911112222");
        // A wrong password first; the error toast must appear before the right password is tried.
        preencher(login, R.id.edtSenha, "errada");
        clicar(login, R.id.btnLogin);
        esperar(() -> "Telefone ou senha incorretos".equals(ShadowToast.getTextOfLatestToast()));

        preencher(login, R.id.edtSenha, "segredo");
        clicar(login, R.id.btnLogin);
        // The login must have stored the session before it started the dashboard, as the asserts
        // below check.
        assertEquals(PainelActivity.class.getName(), esperarTela(login).getComponent().getClassName());
        assertTrue(sessao().getBoolean("logado", false));
        assertEquals("Ana", sessao().getString("nome", ""));

        // A second login screen, with "logado" now true, finishes itself at once and forwards to
        // the dashboard without showing the form.
        MainActivity denovo = abrir(MainActivity.class, new Intent());
        assertTrue(denovo.isFinishing());
        assertEquals(PainelActivity.class.getName(), shadowOf(denovo).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * tipo is the id of the vehicle radio button to click before submitting.
     */
    private CadastroActivity cadastrar(String nome, String telefone, int tipo) {
        CadastroActivity cadastro = abrir(CadastroActivity.class, new Intent());
        preencher(cadastro, R.id.edtNome, nome);
        preencher(cadastro, R.id.edtTelefone, telefone);
        preencher(cadastro, R.id.edtSenha, "segredo");
        preencher(cadastro, R.id.edtConfirmarSenha, "segredo");
        clicar(cadastro, tipo);
        clicar(cadastro, R.id.btnCadastrar);
        return cadastro;
    }

    @Test
    public void cadastroEntraEDepoisLoginComANovaConta() throws Exception {
        // Signs up with a formatted phone; the later login with bare digits succeeds and the
        // repeated sign-up with bare digits is refused as a duplicate, so the number is matched
        // without its punctuation.
        CadastroActivity cadastro = cadastrar("Caio", "(21) 97777-6666", R.id.rbMoto);
        assertEquals(PainelActivity.class.getName(), esperarTela(cadastro).getComponent().getClassName());
        assertEquals("moto", sessao().getString("tipo_veiculo", ""));

        // Clearing the session makes MainActivity show its form instead of forwarding to the
        // dashboard.
        sessao().edit().clear().apply();
        MainActivity login = abrir(MainActivity.class, new Intent());
        preencher(login, R.id.edtTelefone, "21977776666");
        preencher(login, R.id.edtSenha, "segredo");
        clicar(login, R.id.btnLogin);
        assertEquals(PainelActivity.class.getName(), esperarTela(login).getComponent().getClassName());

        CadastroActivity repetido = cadastrar("Outro", "21977776666", R.id.rbCarro);
        esperar(() -> "Telefone ja cadastrado".equals(ShadowToast.getTextOfLatestToast()));
        clicar(repetido, R.id.btnVoltar);
        // The refused sign-up screen's back button leads to the login screen.
        assertEquals(MainActivity.class.getName(), shadowOf(repetido).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void painelOnlineAbreCorridaOferecida() throws Exception {
        entrarComo("Ana", "11911112222");
        PainelActivity painel = abrir(PainelActivity.class, new Intent());
        // The ride exists before the switch is turned on, so the very first poll, which runs with
        // no delay, can find it.
        int id = criarCorrida("Rua A, 10", 25.5);
        ((Switch) painel.findViewById(R.id.switchOnline)).setChecked(true);

        // Turning the switch on starts polling, and the dashboard opens CorridaActivity once the
        // stub offers the ride.
        Intent oferta = esperarTela(painel);
        assertEquals(CorridaActivity.class.getName(), oferta.getComponent().getClassName());
        // The started intent is opened as a real screen to check the labels built from the ride
        // JSON.
        CorridaActivity corrida = abrir(CorridaActivity.class, oferta);
        assertEquals(id, new JSONObject(oferta.getStringExtra("corrida")).getInt("corrida_id"));
        assertEquals("ORIGEM: Rua A, 10", texto(corrida, R.id.txtOrigem));
        assertEquals("PASSAGEIRO: Bia", texto(corrida, R.id.txtPassageiro));
    }

    @Test
    public void aceitarRecusarENavegar() throws Exception {
        String ana = entrarComo("Ana", "11911112222");
        criarCorrida("Rua A, 10", 25.5);
        // corridaOferecida fetches the ride as the dashboard would, which skips the polling.
        CorridaActivity oferta = abrir(CorridaActivity.class, comCorrida(corridaOferecida(ana)));
        clicar(oferta, R.id.btnMaps);
        // The map link is built from the coordinates criarCorrida sent: origin -23.5,-46.6 and
        // destination -23.6,-46.7.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=-23.5,-46.6&destination=-23.6,-46.7&travelmode=driving",
                shadowOf(oferta).getNextStartedActivity().getDataString());
        clicar(oferta, R.id.btnWaze);
        assertEquals("https://waze.com/ul?ll=-23.6,-46.7&navigate=yes", shadowOf(oferta).getNextStartedActivity().getDataString());
        // Back does not close an offer; the driver has to accept or refuse it.
        oferta.onBackPressed();
        assertFalse(oferta.isFinishing());

        clicar(oferta, R.id.btnAceitar);
        assertEquals(AndamentoActivity.class.getName(), esperarTela(oferta).getComponent().getClassName());

        // Logging in as Bruno changes the session, and his accept of the ride Ana already took is
        // refused with a toast.
        String bruno = entrarComo("Bruno", "11933334444");
        CorridaActivity tomada = abrir(CorridaActivity.class, comCorrida(oferta.getIntent().getStringExtra("corrida")));
        clicar(tomada, R.id.btnAceitar);
        esperar(() -> "Corrida nao esta mais disponivel".equals(ShadowToast.getTextOfLatestToast()));

        // A new ride refused by Bruno is no longer offered to him but is still offered to Ana, so
        // a refusal only affects the driver who made it.
        criarCorrida("Rua B, 20", 18);
        CorridaActivity recusada = abrir(CorridaActivity.class, comCorrida(corridaOferecida(bruno)));
        clicar(recusada, R.id.btnRecusar);
        esperar(recusada::isFinishing);
        assertFalse(api("corrida-disponivel.php?motorista_id=" + bruno, null).has("corrida"));
        assertTrue(api("corrida-disponivel.php?motorista_id=" + ana, null).has("corrida"));
    }

    /** A ride accepted by a new driver, opened in AndamentoActivity. */
    private AndamentoActivity corridaAceita(String origem) throws Exception {
        String ana = entrarComo("Ana", "11911112222");
        int id = criarCorrida(origem, 25.5);
        String json = corridaOferecida(ana);
        // Accepted through the API rather than the screen, so the test starts directly in
        // AndamentoActivity.
        api("corrida-aceitar.php", new JSONObject().put("corrida_id", id).put("motorista_id", ana));
        return abrir(AndamentoActivity.class, comCorrida(json));
    }

    @Test
    public void iniciarEFinalizarCorrida() throws Exception {
        AndamentoActivity andamento = corridaAceita("Rua A, 10");
        // Starting needs the confirmation dialog before the request is sent.
        clicar(andamento, R.id.btnIniciar);
        confirmar();
        esperar(() -> texto(andamento, R.id.txtStatus).equals("EM ANDAMENTO"));
        assertEquals(View.VISIBLE, andamento.findViewById(R.id.btnFinalizar).getVisibility());
        Chronometer cronometro = andamento.findViewById(R.id.chronometer);
        // The window manager shows the window, as on a device.
        andamento.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // Advances the looper's clock 3 seconds so the chronometer, now in a shown window, ticks
        // past 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals("00:00", cronometro.getText().toString());

        // Back is ignored while a ride is in progress.
        andamento.onBackPressed();
        assertFalse(andamento.isFinishing());
        clicar(andamento, R.id.btnFinalizar);
        confirmar();
        esperar(() -> texto(andamento, R.id.txtStatus).equals("FINALIZADA"));
        TextView resumo = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(resumo.getText().toString().startsWith(
                "Valor recebido: " + reais(25.5) + "\nDuracao: 0 min"));
        confirmar();
        // Confirming the summary returns to the dashboard and closes this screen.
        assertEquals(PainelActivity.class.getName(), shadowOf(andamento).getNextStartedActivity().getComponent().getClassName());
        assertTrue(andamento.isFinishing());
    }

    @Test
    public void corridaCanceladaFechaEEmergenciaLiga190() throws Exception {
        AndamentoActivity andamento = corridaAceita("Rua A, 10");
        // The emergency button asks for confirmation and then opens the dialer with the number
        // filled in, rather than calling.
        clicar(andamento, R.id.btnEmergencia);
        confirmar();
        Intent ligacao = shadowOf(andamento).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, ligacao.getAction());
        assertEquals("tel:190", ligacao.getDataString());

        int id = new JSONObject(andamento.getIntent().getStringExtra("corrida")).getInt("corrida_id");
        // The passenger cancels through the API; the screen notices with no action on it and
        // closes with a toast.
        api("passageiro-corrida-cancelar.php", new JSONObject().put("corrida_id", id));
        esperar(andamento::isFinishing);
        assertEquals("Esta corrida foi cancelada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatMostraEnviadasERecebidas() throws Exception {
        AndamentoActivity andamento = corridaAceita("Rua A, 10");
        clicar(andamento, R.id.btnChat);
        // The chat is opened from the intent AndamentoActivity started, which carries the ride's
        // corrida_id.
        ChatActivity chat = abrir(ChatActivity.class, shadowOf(andamento).getNextStartedActivity());
        RecyclerView lista = chat.findViewById(R.id.recyclerChat);

        preencher(chat, R.id.edtMensagem, "Estou chegando");
        clicar(chat, R.id.btnEnviar);
        // The sent message appears only after the server round trip, hence the wait.
        esperar(() -> lista.getAdapter().getItemCount() == 1);
        int id = chat.getIntent().getIntExtra("corrida_id", 0);
        // A message from the passenger side shows up on a later poll as the second item.
        api("chat-enviar.php", new JSONObject().put("corrida_id", id).put("remetente", "passageiro_1").put("mensagem", "Ok!"));
        esperar(() -> lista.getAdapter().getItemCount() == 2);

        dispor(lista);
        // The driver's own messages sit on the right, and the passenger's on the left.
        assertBalao(lista, 0, "Estou chegando", android.view.Gravity.RIGHT);
        assertBalao(lista, 1, "Ok!", android.view.Gravity.LEFT);
    }

    @Test
    public void chatNaoVoltaAoFimSemMensagemNova() throws Exception {
        entrarComo("Ana", "11911112222");
        int id = criarCorrida("Rua A, 10", 25.5);
        // Thirty messages make the list taller than the 800 px screen used by dispor.
        for (int i = 0; i < 30; i++) {
            api("chat-enviar.php", new JSONObject().put("corrida_id", id).put("remetente", "passageiro_1").put("mensagem", "Oi " + i));
        }
        ChatActivity chat = abrir(ChatActivity.class, new Intent().putExtra("corrida_id", id));
        RecyclerView lista = chat.findViewById(R.id.recyclerChat);
        esperar(() -> lista.getAdapter().getItemCount() == 30);
        dispor(lista);
        LinearLayoutManager posicoes = (LinearLayoutManager) lista.getLayoutManager();
        // Opening the chat scrolls to the last message, position 29.
        assertEquals(29, posicoes.findLastVisibleItemPosition());

        // The driver scrolls up to read, and the next poll brings nothing new.
        lista.scrollToPosition(0);
        dispor(lista);
        ((TextView) chat.findViewById(R.id.txtStatusChat)).setText("");
        esperar(() -> texto(chat, R.id.txtStatusChat).equals("Online"));
        dispor(lista);
        // With no new message, the list keeps the position the driver scrolled to.
        assertEquals(0, posicoes.findFirstVisibleItemPosition());
    }

    /** Lays the list out on a phone-sized screen. */
    private static void dispor(RecyclerView lista) {
        // Without a measure and layout pass the list has no child views, so visible positions and
        // view holders could not be read.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 800);
    }

    private static void assertBalao(RecyclerView lista, int posicao, String mensagem, int lado) {
        android.widget.LinearLayout balao = (android.widget.LinearLayout) lista.findViewHolderForAdapterPosition(posicao).itemView;
        assertEquals(mensagem, ((TextView) balao.findViewById(R.id.txtMensagem)).getText().toString());
        // getAbsoluteGravity turns START/END into LEFT/RIGHT for left-to-right, and the mask drops
        // the vertical bits, so either form compares equal to LEFT or RIGHT.
        assertEquals(lado, android.view.Gravity.getAbsoluteGravity(balao.getGravity(), View.LAYOUT_DIRECTION_LTR)
                & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
    }
}
