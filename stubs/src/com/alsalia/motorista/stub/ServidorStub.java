/*
 * Stand-in for the app's server, which can't be had here: a small working replacement of its PHP API
 * (https://<host>/api/*.php) on the JDK's HTTPS server, with its state in memory. It serves every
 * endpoint the app calls, plus two calls that stand for the passenger's app, which this project
 * doesn't have: passageiro-corrida-criar.php and passageiro-corrida-cancelar.php. Pix is a billing
 * service: its stand-in records charges that stay "pendente" until a test calls pagar().
 */
package com.alsalia.motorista.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorStub {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] CAMPOS_CORRIDA = {"origem", "destino", "valor", "distancia",
        "passageiro_nome", "passageiro_telefone", "passageiro_endereco", "passageiro_numero",
        "origem_lat", "origem_lng", "destino_lat", "destino_lng"};

    /** The data file that versao.php answers from. */
    public static File arquivoVersao = new File("stubs/data/versao.json");
    /** The server's clock, which dates rides and earnings; limpar() sets it back to the system's. */
    public static Clock relogio = Clock.systemDefaultZone();

    private static HttpsServer servidor;
    private static int ultimoMotorista, ultimaCorrida;
    private static final Map<String, JSONObject> motoristas = new HashMap<>();
    private static final Map<Integer, JSONObject> corridas = new LinkedHashMap<>();
    private static final Map<Integer, Set<String>> recusas = new HashMap<>();
    private static final Map<Integer, JSONArray> mensagens = new HashMap<>();
    private static final Map<String, Boolean> cobrancas = new HashMap<>();

    public static void main(String[] args) throws Exception {
        iniciar(args.length > 0 ? args[0] : "target/stub-keystore.p12");
        System.out.println("Stub server: https://127.0.0.1:443/api/");
    }

    /** Serves HTTPS on 127.0.0.1:443 with the build's self-signed keystore; once per JVM. */
    public static synchronized void iniciar(String keystore) throws Exception {
        if (servidor != null) return;
        char[] senha = "stubstub".toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            chaves.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/api/", ServidorStub::tratar);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
    }

    /** Forgets every driver, ride, message and charge. */
    public static synchronized void limpar() {
        motoristas.clear();
        corridas.clear();
        recusas.clear();
        mensagens.clear();
        cobrancas.clear();
        relogio = Clock.systemDefaultZone();
    }

    /** The payment that the billing service would confirm. */
    public static synchronized void pagar(String txid) {
        cobrancas.replace(txid, true);
    }

    private static void tratar(HttpExchange troca) throws IOException {
        int codigo = 200;
        String resposta;
        try {
            String endpoint = troca.getRequestURI().getPath().substring("/api/".length());
            JSONObject pedido = lerPedido(troca);
            JSONObject json;
            synchronized (ServidorStub.class) {
                json = responder(endpoint, pedido);
            }
            if (json == null) codigo = 404;
            resposta = json == null ? "{}" : json.toString();
        } catch (JSONException | IOException e) {
            resposta = "{\"sucesso\":false,\"erro\":" + JSONObject.quote("Requisicao invalida: " + e.getMessage()) + "}";
        }
        byte[] corpo = resposta.getBytes(UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    /** The JSON body of a POST, with the query's parameters added. */
    private static JSONObject lerPedido(HttpExchange troca) throws IOException, JSONException {
        String corpo = new String(troca.getRequestBody().readAllBytes(), UTF_8).trim();
        JSONObject pedido = corpo.isEmpty() ? new JSONObject() : new JSONObject(corpo);
        String query = troca.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] chaveValor = par.split("=", 2);
                pedido.put(URLDecoder.decode(chaveValor[0], UTF_8),
                        chaveValor.length > 1 ? URLDecoder.decode(chaveValor[1], UTF_8) : "");
            }
        }
        return pedido;
    }

    private static JSONObject responder(String endpoint, JSONObject p) throws IOException, JSONException {
        switch (endpoint) {
            case "motorista-cadastro.php": return cadastrar(p);
            case "motorista-login.php": return entrar(p);
            case "motorista-ganhos.php": return ganhos(p.optString("motorista_id"));
            case "corrida-disponivel.php": return disponivel(p.optString("motorista_id"));
            case "corrida-aceitar.php": return aceitar(p);
            case "corrida-recusar.php": return recusar(p);
            case "corrida-iniciar.php": return avancar(p, "aceita", "em_andamento");
            case "corrida-finalizar.php": return avancar(p, "em_andamento", "finalizada");
            case "corrida-status.php": return status(p);
            case "chat-listar.php": return listarMensagens(p);
            case "chat-enviar.php": return enviarMensagem(p);
            case "pix-gerar.php": return gerarPix(p);
            case "pix-verificar.php": return verificarPix(p.optString("txid"));
            case "versao.php": return new JSONObject(new String(Files.readAllBytes(arquivoVersao.toPath()), UTF_8));
            case "passageiro-corrida-criar.php": return criarCorrida(p);
            case "passageiro-corrida-cancelar.php": return cancelarCorrida(p);
            default: return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("sucesso", true);
    }

    private static JSONObject erro(String mensagem) throws JSONException {
        return new JSONObject().put("sucesso", false).put("erro", mensagem);
    }

    private static String agora() {
        return LocalDateTime.now(relogio).format(DATA);
    }

    private static JSONObject sessao(JSONObject motorista) throws JSONException {
        return ok().put("id", motorista.getInt("id"))
                .put("nome", motorista.getString("nome"))
                .put("telefone", motorista.getString("telefone"))
                .put("tipo_veiculo", motorista.getString("tipo_veiculo"))
                .put("token", UUID.randomUUID().toString());
    }

    private static JSONObject cadastrar(JSONObject p) throws JSONException {
        String nome = p.optString("nome").trim();
        String telefone = p.optString("telefone");
        String senha = p.optString("senha");
        if (nome.isEmpty() || telefone.isEmpty() || senha.isEmpty()) return erro("Preencha nome, telefone e senha");
        for (JSONObject m : motoristas.values()) {
            if (m.getString("telefone").equals(telefone)) return erro("Telefone ja cadastrado");
        }
        JSONObject motorista = new JSONObject()
                .put("id", ++ultimoMotorista)
                .put("nome", nome)
                .put("telefone", telefone)
                .put("senha", senha)
                .put("tipo_veiculo", p.optString("tipo_veiculo", "carro"))
                .put("placa", p.optString("placa"));
        motoristas.put(String.valueOf(ultimoMotorista), motorista);
        return sessao(motorista);
    }

    private static JSONObject entrar(JSONObject p) throws JSONException {
        for (JSONObject m : motoristas.values()) {
            if (m.getString("telefone").equals(p.optString("telefone"))
                    && m.getString("senha").equals(p.optString("senha"))) {
                return sessao(m);
            }
        }
        return erro("Telefone ou senha incorretos");
    }

    /** The oldest pending ride that this driver has not refused. */
    private static JSONObject disponivel(String motoristaId) throws JSONException {
        for (JSONObject c : corridas.values()) {
            if (c.getString("status").equals("pendente")
                    && !recusas.getOrDefault(c.getInt("corrida_id"), Collections.emptySet()).contains(motoristaId)) {
                return ok().put("corrida", c);
            }
        }
        return ok();
    }

    private static JSONObject aceitar(JSONObject p) throws JSONException {
        JSONObject c = corridas.get(p.optInt("corrida_id"));
        String motoristaId = p.optString("motorista_id");
        if (c == null) return erro("Corrida nao encontrada");
        if (!motoristas.containsKey(motoristaId)) return erro("Motorista nao encontrado");
        if (!c.getString("status").equals("pendente")) return erro("Corrida nao esta mais disponivel");
        c.put("status", "aceita").put("motorista_id", motoristaId).put("updated_at", agora());
        return ok();
    }

    private static JSONObject recusar(JSONObject p) throws JSONException {
        int corridaId = p.optInt("corrida_id");
        if (!corridas.containsKey(corridaId)) return erro("Corrida nao encontrada");
        recusas.computeIfAbsent(corridaId, id -> new HashSet<>()).add(p.optString("motorista_id"));
        return ok();
    }

    /** Starts or finishes a ride: only its driver may, and only from the step before. */
    private static JSONObject avancar(JSONObject p, String de, String para) throws JSONException {
        JSONObject c = corridas.get(p.optInt("corrida_id"));
        if (c == null) return erro("Corrida nao encontrada");
        if (!p.optString("motorista_id").equals(c.optString("motorista_id"))) return erro("Corrida de outro motorista");
        if (!c.getString("status").equals(de)) return erro("Corrida esta " + c.getString("status"));
        c.put("status", para).put("updated_at", agora());
        if (para.equals("em_andamento")) {
            c.put("inicio", relogio.millis());
            return ok();
        }
        long minutos = (relogio.millis() - c.getLong("inicio")) / 60000;
        c.put("valor_final", c.optDouble("valor", 0));
        return ok().put("valor_final", c.getDouble("valor_final")).put("duracao", minutos + " min");
    }

    private static JSONObject status(JSONObject p) throws JSONException {
        JSONObject c = corridas.get(p.optInt("corrida_id"));
        return c == null ? erro("Corrida nao encontrada") : ok().put("status", c.getString("status"));
    }

    private static JSONObject listarMensagens(JSONObject p) throws JSONException {
        int corridaId = p.optInt("corrida_id");
        if (!corridas.containsKey(corridaId)) return erro("Corrida nao encontrada");
        return ok().put("mensagens", mensagens.getOrDefault(corridaId, new JSONArray()));
    }

    private static JSONObject enviarMensagem(JSONObject p) throws JSONException {
        int corridaId = p.optInt("corrida_id");
        String texto = p.optString("mensagem").trim();
        if (!corridas.containsKey(corridaId)) return erro("Corrida nao encontrada");
        if (texto.isEmpty()) return erro("Mensagem vazia");
        mensagens.computeIfAbsent(corridaId, id -> new JSONArray()).put(new JSONObject()
                .put("mensagem", texto)
                .put("remetente", p.optString("remetente"))
                .put("created_at", agora()));
        return ok();
    }

    /** Sums the driver's finished rides: today, this week (from Monday), this month, all, newest first. */
    private static JSONObject ganhos(String motoristaId) throws JSONException {
        if (!motoristas.containsKey(motoristaId)) return erro("Motorista nao encontrado");
        LocalDate hoje = LocalDate.now(relogio);
        LocalDate segunda = hoje.with(DayOfWeek.MONDAY);
        LocalDate primeiroDoMes = hoje.withDayOfMonth(1);
        double totalHoje = 0, totalSemana = 0, totalMes = 0;
        List<JSONObject> historico = new ArrayList<>();
        for (JSONObject c : corridas.values()) {
            if (!c.getString("status").equals("finalizada") || !c.getString("motorista_id").equals(motoristaId)) continue;
            LocalDate dia = LocalDateTime.parse(c.getString("updated_at"), DATA).toLocalDate();
            double valor = c.getDouble("valor_final");
            if (dia.equals(hoje)) totalHoje += valor;
            if (!dia.isBefore(segunda)) totalSemana += valor;
            if (!dia.isBefore(primeiroDoMes)) totalMes += valor;
            historico.add(0, new JSONObject()
                    .put("origem", c.optString("origem"))
                    .put("destino", c.optString("destino"))
                    .put("valor_final", valor)
                    .put("updated_at", c.getString("updated_at"))
                    .put("passageiro_nome", c.optString("passageiro_nome", "Passageiro")));
        }
        return ok().put("hoje", totalHoje).put("semana", totalSemana).put("mes", totalMes)
                .put("total_corridas", historico.size()).put("historico", new JSONArray(historico));
    }

    private static JSONObject gerarPix(JSONObject p) throws JSONException {
        double valor = p.optDouble("valor", 0);
        if (!motoristas.containsKey(p.optString("motorista_id"))) return erro("Motorista nao encontrado");
        if (valor < 1) return erro("Valor minimo R$ 1,00");
        String txid = UUID.randomUUID().toString().replace("-", "");
        cobrancas.put(txid, false);
        String payload = "PIX|" + txid + "|" + String.format(Locale.ROOT, "%.2f", valor);
        return ok().put("txid", txid).put("qrcode", payload);
    }

    private static JSONObject verificarPix(String txid) throws JSONException {
        Boolean pago = cobrancas.get(txid);
        if (pago == null) return erro("Cobranca nao encontrada");
        return ok().put("status", pago ? "pago" : "pendente");
    }

    private static JSONObject criarCorrida(JSONObject p) throws JSONException {
        if (p.optString("origem").isEmpty() || p.optString("destino").isEmpty() || p.optDouble("valor", 0) <= 0) {
            return erro("Informe origem, destino e valor");
        }
        JSONObject c = new JSONObject().put("corrida_id", ++ultimaCorrida);
        for (String campo : CAMPOS_CORRIDA) {
            if (p.has(campo)) c.put(campo, p.get(campo));
        }
        c.put("status", "pendente").put("created_at", agora()).put("updated_at", agora());
        corridas.put(ultimaCorrida, c);
        return ok().put("corrida_id", ultimaCorrida);
    }

    private static JSONObject cancelarCorrida(JSONObject p) throws JSONException {
        JSONObject c = corridas.get(p.optInt("corrida_id"));
        if (c == null) return erro("Corrida nao encontrada");
        if (c.getString("status").equals("finalizada")) return erro("Corrida ja finalizada");
        c.put("status", "cancelada").put("updated_at", agora());
        return ok();
    }
}
