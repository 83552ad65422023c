/*
 * Runs as a JobScheduler job that replays a persistent queue of pending HTTP operations without
 * the web interface. The queue is a single JSON file in internal storage, read and replaced whole
 * through AtomicFile. Every read-modify-write, both here and in TrabajoMovil, holds the static
 * LOCK. onStartJob decrypts the token saved by SesionSegura and derives an owner key from its JWT
 * payload. A worker thread then sends each queued operation that belongs to that owner and targets
 * an allowed path.
 */
package app.garvotro.residentes;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reproduce el outbox sin abrir la interfaz web. La cola se guarda en
 * almacenamiento interno privado con AtomicFile y el JWT se descifra con la
 * clave del Keystore.
 */
public class Sincronizacion extends JobService {
    /**
     * Scheduling again under the same id replaces the pending job instead of adding a second one.
     */
    static final int JOB = 4301604;
    static final Object LOCK = new Object();
    /**
     * When true, the loop stops before the next operation and finishes with a retry request.
     */
    static volatile boolean foreground = false;
    /**
     * onStopJob sets this flag on the main thread and the worker thread reads it, which is why it
     * is volatile.
     */
    volatile boolean detener = false;

    static AtomicFile archivo(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "operaciones-v3.json"));
    }

    /**
     * Loads the whole file into memory. Callers must hold LOCK so that a concurrent write cannot
     * be lost between this read and guardar. A missing file produces the empty initial state,
     * while malformed JSON or any other I/O error propagates.
     */
    static JSONObject leer(Context context) throws Exception {
        AtomicFile fichero = archivo(context);
        try (FileInputStream entrada = fichero.openRead();
             ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = entrada.read(buffer)) != -1) salida.write(buffer, 0, leidos);
            return new JSONObject(salida.toString("UTF-8"));
        } catch (FileNotFoundException error) {
            // siguiente is the next orden value that TrabajoMovil.cola hands out to new queue
            // entries.
            return new JSONObject().put("siguiente", 1)
                .put("pendientes", new JSONArray())
                .put("rechazadas", new JSONArray());
        }
    }

    /**
     * startWrite writes to a separate file and finishWrite swaps it in. On failure, failWrite
     * discards the partial file, so the previous queue survives and the error is rethrown to the
     * caller.
     */
    static void guardar(Context context, JSONObject estado) throws Exception {
        AtomicFile fichero = archivo(context);
        FileOutputStream salida = fichero.startWrite();
        try {
            salida.write(estado.toString().getBytes(StandardCharsets.UTF_8));
            fichero.finishWrite(salida);
        } catch (Exception error) {
            fichero.failWrite(salida);
            throw error;
        }
    }

    /**
     * Returns without scheduling when the package name contains "administrador". Otherwise the job
     * waits for any network, survives reboots and backs off exponentially from 30 s: 30, 60, 120 s
     * and so on.
     */
    static void programar(Context context) {
        if (context.getPackageName().contains("administrador")) return;
        JobScheduler programador = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo trabajo = new JobInfo.Builder(JOB,
            new ComponentName(context, Sincronizacion.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build();
        programador.schedule(trabajo);
    }

    /**
     * Linear search by id that returns -1 when the id is absent. It expects every element of the
     * list to be an object.
     */
    static int posicion(JSONArray lista, String id) {
        for (int i = 0; i < lista.length(); i += 1) {
            if (id.equals(lista.optJSONObject(i).optString("id"))) return i;
        }
        return -1;
    }

    /**
     * Performs the same decryption as SesionSegura.leer and returns "" when no session is saved.
     * Keystore and cipher errors propagate, and onStartJob treats them as a retry.
     */
    static String llave(Context context) throws Exception {
        SharedPreferences preferencias = context.getSharedPreferences("sesion_cifrada", Context.MODE_PRIVATE);
        String datos = preferencias.getString("datos", "");
        if (datos.isEmpty()) return "";
        KeyStore almacen = KeyStore.getInstance("AndroidKeyStore");
        almacen.load(null);
        Cipher cifrador = Cipher.getInstance("AES/GCM/NoPadding");
        cifrador.init(Cipher.DECRYPT_MODE, almacen.getKey("garvotro.residente.sesion", null),
            new GCMParameterSpec(128, Base64.decode(preferencias.getString("iv", ""), Base64.NO_WRAP)));
        return new String(cifrador.doFinal(Base64.decode(datos, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Reads the JWT payload from the second dot-separated part, decoded as URL-safe Base64. It
     * returns "" for an empty token, an expired token or an empty id. For example, origen
     * "personal" with obrero_id 7 and administrador_id 3 gives "personal:3:7", and usuario "ana"
     * with a null administrador_id gives "erp::ana". The result must equal the "dueno" field
     * stored on each operation.
     */
    static String titular(String token) throws Exception {
        if (token.isEmpty()) return "";
        String[] partes = token.split("\\.");
        JSONObject carga = new JSONObject(new String(
            Base64.decode(partes[1], Base64.URL_SAFE | Base64.NO_WRAP),
            StandardCharsets.UTF_8));
        // exp is in seconds and is compared against the current time in seconds. A missing exp
        // reads as 0, so it counts as expired.
        if (carga.optLong("exp") <= System.currentTimeMillis() / 1000) return "";
        boolean personal = "personal".equals(carga.optString("origen"));
        String id = carga.optString(personal ? "obrero_id" : "usuario");
        String padre = carga.isNull("administrador_id") ? "" : carga.optString("administrador_id");
        return id.isEmpty() ? "" : (personal ? "personal:" : "erp:") + padre + ":" + id;
    }

    /**
     * String.matches requires the entire path to match. An operation whose path is outside this
     * list is skipped and stays in the queue.
     */
    static boolean destino(String ruta) {
        return ruta.matches("/api/(libro-diario(/[A-Za-z0-9_-]+)?|permisos|portal-personal/sincronizar-obrero|obra-diario/[A-Za-z0-9_-]+/(personal-registrado|asistencia-sin-conexion/[A-Za-z0-9_-]+)|obra-equipo/[A-Za-z0-9_-]+/chat|libro-control/[A-Za-z0-9_-]+/evidencias|control-obra/[A-Za-z0-9_-]+/tarjetas/[A-Za-z0-9_-]+/estado|avance/[A-Za-z0-9_/-]+|bodega/movil/(bodeguero/operaciones/(registrar|confirmar|trasladar)|transportista/recorridos))");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Resets the flag so that a stop request from an earlier run does not end this one.
        detener = false;
        // onStartJob runs on the main thread, so network work moves to a worker. Returning true
        // keeps the job open until jobFinished is called.
        new Thread(() -> {
            boolean reintentar = false;
            try {
                String token = llave(this);
                String titular = titular(token);
                JSONObject estado;
                JSONArray cola;
                // The loop walks this snapshot. Operations added during the run wait for the next
                // job, while removals re-read the current file.
                synchronized (LOCK) {
                    estado = leer(this);
                    cola = estado.getJSONArray("pendientes");
                }
                // Without a valid owner the job ends with no retry and the queue is left
                // untouched.
                if (titular.isEmpty()) {
                    jobFinished(params, false);
                    return;
                }

                for (int indice = 0; indice < cola.length(); indice += 1) {
                    // Se interrumpe si el trabajo se detiene, la app pasa a primer plano o cambia la sesión
                    if (detener || foreground || !llave(this).equals(token)) {
                        reintentar = true;
                        break;
                    }
                    JSONObject operacion = cola.getJSONObject(indice);
                    String ruta = operacion.optString("ruta");
                    // Skipped operations do not set reintentar. If only such operations remain,
                    // the job ends without being rescheduled.
                    if (!titular.equals(operacion.optString("dueno")) || !destino(ruta)) continue;
                    // proximo is an epoch time in milliseconds before which the operation is held
                    // back. It still counts as pending work, so the job asks for a retry.
                    if (operacion.optLong("proximo") > System.currentTimeMillis()) {
                        reintentar = true;
                        continue;
                    }

                    HttpURLConnection conexion = (HttpURLConnection) new URL(
                        "https://servidor.example" + operacion.getString("ruta")).openConnection();
                    try {
                        conexion.setInstanceFollowRedirects(false);
                        conexion.setConnectTimeout(12_000);
                        conexion.setReadTimeout(18_000);
                        conexion.setRequestMethod(operacion.getString("metodo"));
                        conexion.setDoOutput(true);
                        conexion.setRequestProperty("Content-Type", "application/json");
                        conexion.setRequestProperty("Authorization", "Bearer " + token);
                        // The operation id is sent on every attempt, so a retried request carries
                        // the same id as the first one.
                        conexion.setRequestProperty("X-Garvotro-Operacion", operacion.getString("id"));
                        try (OutputStream cuerpo = conexion.getOutputStream()) {
                            cuerpo.write(operacion.getString("cuerpo").getBytes(StandardCharsets.UTF_8));
                        }
                        // A 3xx status, or any status outside the branches below, leaves the
                        // operation queued without setting reintentar.
                        int respuesta = conexion.getResponseCode();
                        if (respuesta >= 200 && respuesta < 300) {
                            // Re-reads the file under LOCK because TrabajoMovil may have changed
                            // it since the snapshot. The entry is removed by id, and nothing is
                            // written if it is already gone.
                            synchronized (LOCK) {
                                JSONObject actual = leer(this);
                                JSONArray lista = actual.getJSONArray("pendientes");
                                int posicion = posicion(lista, operacion.getString("id"));
                                if (posicion >= 0) {
                                    lista.remove(posicion);
                                    guardar(this, actual);
                                }
                            }
                        } else if (respuesta == 401) {
                            // Ends the whole pass. Whether the job retries depends only on what
                            // earlier operations set.
                            break;
                        } else if (respuesta == 429 || respuesta >= 500 || respuesta == 409) {
                            // Conflict, rate-limit and server errors keep the operation queued for
                            // the backoff retry.
                            reintentar = true;
                        } else if (respuesta >= 400 && respuesta < 500) {
                            // Any other 4xx moves the entry to "rechazadas" with a timestamp and a
                            // message. The removal and the addition are written together in one
                            // save.
                            synchronized (LOCK) {
                                JSONObject actual = leer(this);
                                JSONArray lista = actual.getJSONArray("pendientes");
                                int posicion = posicion(lista, operacion.getString("id"));
                                if (posicion >= 0) {
                                    JSONObject rechazada = lista.getJSONObject(posicion);
                                    rechazada.put("en", System.currentTimeMillis()).put("mensaje",
                                        "El servidor no aceptó esta operación (" + respuesta
                                            + "). Revisa los datos y vuelve a enviarla.");
                                    actual.getJSONArray("rechazadas").put(rechazada);
                                    lista.remove(posicion);
                                    guardar(this, actual);
                                }
                            }
                        }
                    } finally {
                        conexion.disconnect();
                    }
                }
                // A true value makes the scheduler run the job again using the backoff set in
                // programar.
                jobFinished(params, reintentar);
            } catch (Exception error) {
                // Any decryption, JSON, I/O or network error ends the run with a retry. Entries
                // already removed or rejected stay that way.
                jobFinished(params, true);
            }
        }, "garvotro-sincronizacion").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks for a reschedule. The worker sees the flag at its next iteration and
        // stops.
        detener = true;
        return true;
    }
}
