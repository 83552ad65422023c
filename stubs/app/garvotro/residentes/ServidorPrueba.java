/*
 * Stand-in for the app's two servers, https://servidor.example and https://portal.example: a JDK
 * HTTPS server on 127.0.0.1:443, started by the tests (the build's hosts file and trust store point
 * both names here). It signs session tokens as sign-in would, answers 401 to a token it did not sign
 * or that has expired, keeps each operation by its X-Garvotro-Operacion id, and answers the portal's
 * two reads from the notices, payslips and workdays that the tests give it.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorPrueba {
    private final byte[] secreto = new SecureRandom().generateSeed(32);
    private final HttpsServer servidor;
    /** Every request as {method, path, body, Authorization, X-Garvotro-Operacion}. */
    final List<String[]> recibidas = Collections.synchronizedList(new ArrayList<>());
    /** Accepted operations: their body by operation id. */
    final Map<String, String> operaciones = new ConcurrentHashMap<>();
    /** The portal's lists, newest first, by "avisos:" + usuario, "roles:" + obrero_id, "jornadas:" + obrero_id. */
    private final Map<String, List<Object>> portal = new ConcurrentHashMap<>();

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

    /** An unread notice for a user. */
    void avisar(String usuario, String id) throws Exception {
        anteponer("avisos:" + usuario, new JSONObject().put("id", id));
    }

    /** A payslip for a staff member. */
    void rolDePago(String obrero, String rol) {
        anteponer("roles:" + obrero, rol);
    }

    /** A workday of a staff member. */
    void jornada(String obrero, String fecha) throws Exception {
        anteponer("jornadas:" + obrero, new JSONObject().put("fecha", fecha));
    }

    private void anteponer(String lista, Object elemento) {
        portal.computeIfAbsent(lista, nombre -> Collections.synchronizedList(new ArrayList<>())).add(0, elemento);
    }

    private JSONArray lista(String nombre) {
        return new JSONArray(portal.getOrDefault(nombre, List.of()));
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
        JSONObject carga = sesion(autorizacion);
        String respuesta = "{}";
        int codigo = 200;
        try {
            if (carga == null) codigo = 401;
            else if (ruta.equals("/api/avisos-usuario")) {
                respuesta = new JSONObject().put("avisos", lista("avisos:" + carga.optString("usuario"))).toString();
            } else if (ruta.equals("/api/portal-personal/resumen-directo")) {
                String obrero = carga.optString("obrero_id");
                if (!"personal".equals(carga.optString("origen"))) codigo = 403;
                else respuesta = new JSONObject().put("pagos", new JSONObject().put("roles", lista("roles:" + obrero)))
                    .put("jornadas", lista("jornadas:" + obrero)).toString();
            } else if (!Sincronizacion.destino(ruta) || id == null) codigo = 404;
            else if (!json(cuerpo)) codigo = 400;
            else {
                // A repeat of the same operation is accepted again without a second copy.
                String anterior = operaciones.putIfAbsent(id, cuerpo);
                if (anterior != null && !anterior.equals(cuerpo)) codigo = 409;
            }
        } catch (JSONException error) {
            codigo = 500;
        }
        byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }
}
