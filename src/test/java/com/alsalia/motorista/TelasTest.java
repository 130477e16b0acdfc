/*
 * Drives the driver app's screens under Robolectric and checks the validation and navigation they
 * are expected to handle without a server. Each test builds an activity, fills fields and clicks
 * through the ComStub helpers, then reads the latest toast, the finishing flag or the next started
 * intent.
 */
package com.alsalia.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.alsalia.motorista.ComStub.clicar;
import static com.alsalia.motorista.ComStub.preencher;
import static com.alsalia.motorista.ComStub.reais;
import static com.alsalia.motorista.ComStub.sessao;
import static com.alsalia.motorista.ComStub.texto;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens' own rules, which need no server. */
@RunWith(RobolectricTestRunner.class)
public class TelasTest {

    @Test
    public void loginRecusaCampoVazioETelefoneCurto() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Only the phone is filled, so the empty password must produce the empty-fields message
        // even though the phone itself has 11 digits.
        preencher(a, R.id.edtTelefone, "11987654321");
        clicar(a, R.id.btnLogin);
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());

        // Seven digits with a password set: the test expects the phone-length rule here, not the
        // empty-fields one.
        preencher(a, R.id.edtTelefone, "1198765");
        preencher(a, R.id.edtSenha, "segredo");
        clicar(a, R.id.btnLogin);
        assertEquals("Telefone deve ter 11 digitos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cadastroRecusaSenhaCurtaEDiferente() {
        CadastroActivity a = Robolectric.setupActivity(CadastroActivity.class);
        preencher(a, R.id.edtNome, "Ana");
        // The phone is given with mask characters, yet the expected toast is about the 5-character
        // password, not about the phone.
        preencher(a, R.id.edtTelefone, "(11) 98765-4321");
        preencher(a, R.id.edtSenha, "12345");
        clicar(a, R.id.btnCadastrar);
        assertEquals("Senha deve ter no minimo 6 caracteres", ShadowToast.getTextOfLatestToast());

        // Six characters meets the minimum, so the mismatch with the confirmation field is what
        // gets reported.
        preencher(a, R.id.edtSenha, "123456");
        preencher(a, R.id.edtConfirmarSenha, "654321");
        clicar(a, R.id.btnCadastrar);
        assertEquals("As senhas nao coincidem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recargaRecusaValorVazioInvalidoEAbaixoDoMinimo() {
        RecargaActivity a = Robolectric.setupActivity(RecargaActivity.class);
        clicar(a, R.id.btnGerarPix);
        assertEquals("Digite um valor", ShadowToast.getTextOfLatestToast());
        // An amount with a decimal comma is expected to be rejected as invalid, while 0.5 below
        // parses but falls under the R$ 1,00 minimum.
        preencher(a, R.id.edtValor, "10,50");
        clicar(a, R.id.btnGerarPix);
        assertEquals("Valor invalido", ShadowToast.getTextOfLatestToast());
        preencher(a, R.id.edtValor, "0.5");
        clicar(a, R.id.btnGerarPix);
        assertEquals("Valor minimo R$ 1,00", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telasDeCorridaFechamSemExtra() {
        // Each screen is started with no intent extras. Only the finishing flag is checked for
        // CorridaActivity, while the other two also have their toasts checked right after
        // starting, so the latest toast belongs to that screen.
        assertTrue(Robolectric.setupActivity(CorridaActivity.class).isFinishing());
        assertTrue(Robolectric.setupActivity(AndamentoActivity.class).isFinishing());
        assertEquals("Corrida nao encontrada", ShadowToast.getTextOfLatestToast());
        assertTrue(Robolectric.setupActivity(ChatActivity.class).isFinishing());
        assertEquals("Corrida nao informada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void painelMostraNomeESaldoEAbreGanhosERecarga() {
        // The wallet is stored as a string, and the screen is expected to show it in the same form
        // that reais(12.5) gives.
        sessao().edit().putString("nome", "Ana").putString("carteira", "12.5").apply();
        PainelActivity a = Robolectric.setupActivity(PainelActivity.class);
        assertEquals("Ana", texto(a, R.id.txtNome));
        assertEquals(reais(12.5), texto(a, R.id.txtCarteira));

        // getNextStartedActivity removes the intent it returns, so the second check sees the one
        // started by the recharge button.
        clicar(a, R.id.btnGanhos);
        assertEquals(GanhosActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clicar(a, R.id.btnRecarga);
        assertEquals(RecargaActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
