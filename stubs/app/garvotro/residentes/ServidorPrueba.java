/*
 * Stand-in for the app's server, https://servidor.example: a JDK HTTPS server on 127.0.0.1:443,
 * started by the tests (the build's hosts file and trust store point the name here). It signs
 * session tokens as sign-in would, answers 401 to a token it did not sign or that has expired, and
 * keeps each operation by its X-Garvotro-Operacion id.
 */
package app.garvotro.residentes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ServidorPrueba {
    private final byte[] secreto = new SecureRandom().generateSeed(32);
    private final HttpsServer servidor;
    /** Every request as {method, path, body, Authorization, X-Garvotro-Operacion}. */
    final List<String[]> recibidas = Collections.synchronizedList(new ArrayList<>());
    /** Accepted operations: their body by operation id. */
    final Map<String, String> operaciones = new ConcurrentHashMap<>();

    ServidorPrueba() throws Exception {
        char[] clave = "residentes".toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream("target/servidor.p12")) {
            llaves.load(entrada, clave);
        }
        KeyManagerFactory gestor = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestor.init(llaves, clave);
        // The JDK's own TLS breaks once Conscrypt is the JVM's first provider, as under Robolectric.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(gestor.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    void detener() {
        servidor.stop(0);
    }

    /** Signs in: a JWT for a staff member ("personal", with obrero_id) or a user (usuario). */
    String emitir(String origen, String administrador, String id) throws Exception {
        JSONObject carga = new JSONObject().put("origen", origen)
            .put("administrador_id", administrador == null ? JSONObject.NULL : administrador)
            .put("personal".equals(origen) ? "obrero_id" : "usuario", id)
            .put("exp", System.currentTimeMillis() / 1000 + 3600);
        String firmado = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + base64(carga.toString().getBytes(StandardCharsets.UTF_8));
        return firmado + "." + base64(firma(firmado));
    }

    private static String base64(byte[] datos) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(datos);
    }

    private byte[] firma(String datos) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secreto, "HmacSHA256"));
        return mac.doFinal(datos.getBytes(StandardCharsets.UTF_8));
    }

    /** The token's payload, or null when this server did not sign it or it has expired. */
    private JSONObject sesion(String autorizacion) {
        try {
            String[] partes = autorizacion.substring("Bearer ".length()).split("\\.");
            if (!autorizacion.startsWith("Bearer ") || !MessageDigest.isEqual(
                Base64.getUrlDecoder().decode(partes[2]), firma(partes[0] + "." + partes[1]))) return null;
            JSONObject carga = new JSONObject(new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8));
            return carga.optLong("exp") > System.currentTimeMillis() / 1000 ? carga : null;
        } catch (Exception error) {
            return null;
        }
    }

    private static boolean json(String cuerpo) {
        try {
            new JSONObject(cuerpo);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String autorizacion = intercambio.getRequestHeaders().getFirst("Authorization");
        String id = intercambio.getRequestHeaders().getFirst("X-Garvotro-Operacion");
        recibidas.add(new String[] {intercambio.getRequestMethod(), ruta, cuerpo, autorizacion, id});
        int codigo = 200;
        if (sesion(autorizacion) == null) codigo = 401;
        else if (!Sincronizacion.destino(ruta) || id == null) codigo = 404;
        else if (!json(cuerpo)) codigo = 400;
        else {
            // A repeat of the same operation is accepted again without a second copy.
            String anterior = operaciones.putIfAbsent(id, cuerpo);
            if (anterior != null && !anterior.equals(cuerpo)) codigo = 409;
        }
        byte[] respuesta = "{}".getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(codigo, respuesta.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(respuesta);
        }
    }
}
