/*
 * Bridges the WebView to native code: it hands results to MainActivity and edits the operation
 * queue that Sincronizacion replays. cola reads the shared JSON file under Sincronizacion.LOCK,
 * applies one action, writes the whole state back and schedules the job when new work may be
 * waiting. An error before the write leaves the file unchanged and rejects the call with a single
 * storage message.
 */
package app.garvotro.residentes;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puente del WebView para entregar resultados a la actividad y gestionar la
 * cola persistente de operaciones.
 */
@CapacitorPlugin(name = "TrabajoMovil")
public class TrabajoMovil extends Plugin {
    @PluginMethod
    public void resultado(PluginCall call) {
        // Forwards the id and the result object to MainActivity.respuesta on the UI thread. It
        // resolves at once without waiting for the activity.
        MainActivity actividad = (MainActivity) getActivity();
        actividad.runOnUiThread(() -> actividad.respuesta(call.getString("id", ""),
            call.getObject("resultado", new JSObject())));
        call.resolve();
    }

    @PluginMethod
    public void cola(PluginCall call) {
        String accion = call.getString("accion", "");
        try {
            synchronized (Sincronizacion.LOCK) {
                JSONObject estado = Sincronizacion.leer(getContext());
                JSONArray cola = estado.getJSONArray("pendientes");
                JSONArray rechazadas = estado.getJSONArray("rechazadas");
                // op defaults to an empty object. The id comes from the top-level "id" parameter,
                // or from op's own id when that parameter is absent.
                JSONObject operacion = call.getObject("op", new JSObject());
                String id = call.getString("id", operacion.optString("id"));
                // Both positions are computed once, before the switch, and every branch below
                // relies on them.
                int posicion = Sincronizacion.posicion(cola, id);
                int rechazada = Sincronizacion.posicion(rechazadas, id);
                JSObject resultado = new JSObject();

                switch (accion) {
                    case "agregar":
                    case "actualizar":
                    case "reencolar":
                        if (id.isEmpty() || operacion.optString("dueno").isEmpty() || !operacion.has("cuerpo")) {
                            throw new Exception("Faltan los datos de la operación.");
                        }
                        // When the id is not in the queue, actualizar falls back to matching by
                        // orden, and the last match wins. For example, op.orden 4 matches the
                        // queued entry with orden 4 even if its id differs. A missing orden reads
                        // as -1.
                        if ("actualizar".equals(accion) && posicion < 0) {
                            long orden = operacion.optLong("orden", -1);
                            for (int i = 0; i < cola.length(); i += 1) {
                                if (cola.getJSONObject(i).optLong("orden") == orden) posicion = i;
                            }
                        }
                        // An id that sits in the rejected list is not revived by agregar or
                        // actualizar; only reencolar brings it back. A reencolar with no rejected
                        // entry changes nothing but still writes the file.
                        if (rechazada >= 0 && !"reencolar".equals(accion)) break;
                        if ("reencolar".equals(accion)) {
                            if (rechazada < 0) break;
                            rechazadas.remove(rechazada);
                        }
                        // agregar on an id that is already queued keeps the existing entry
                        // unchanged. actualizar replaces the entry but keeps its orden, so its
                        // place in the replay order does not move.
                        if (posicion >= 0) {
                            if ("actualizar".equals(accion)) {
                                operacion.put("orden", cola.getJSONObject(posicion).getLong("orden"));
                                cola.put(posicion, operacion);
                            }
                        } else {
                            // A new entry takes the current counter and the counter advances. For
                            // example, with siguiente 5 the entry gets orden 5 and the file stores
                            // 6.
                            long siguiente = estado.getLong("siguiente");
                            estado.put("siguiente", siguiente + 1);
                            operacion.put("orden", siguiente);
                            cola.put(operacion);
                        }
                        break;
                    // Removes the entry from the queue if present, then appends it to the rejected
                    // list, or replaces the rejected entry that has the same id.
                    case "rechazar":
                        if (posicion >= 0) cola.remove(posicion);
                        if (rechazada < 0) rechazadas.put(operacion);
                        else rechazadas.put(rechazada, operacion);
                        break;
                    case "olvidar":
                        if (rechazada >= 0) rechazadas.remove(rechazada);
                        break;
                    case "quitar":
                        // Matches on "orden" from the top-level call data rather than from op, and
                        // removes only the first match.
                        long orden = call.getData().optLong("orden", -1);
                        for (int i = 0; i < cola.length(); i += 1) {
                            if (cola.getJSONObject(i).optLong("orden") == orden) {
                                cola.remove(i);
                                break;
                            }
                        }
                        break;
                    // Returns both lists without writing the file or scheduling the job.
                    case "listas":
                        resultado.put("cola", cola);
                        resultado.put("rechazadas", rechazadas);
                        call.resolve(resultado);
                        return;
                    default:
                        throw new Exception("Operación desconocida.");
                }
                // The file is written for every action except listas, even when nothing changed.
                Sincronizacion.guardar(getContext(), estado);
                // agregar and reencolar schedule the job, and so does an actualizar that appended a
                // new entry; one that replaced a queued entry relies on a job that is already pending.
                if (cola.length() > 0 && ("agregar".equals(accion) || "reencolar".equals(accion)
                    || ("actualizar".equals(accion) && posicion < 0 && rechazada < 0))) {
                    Sincronizacion.programar(getContext());
                }
                call.resolve(resultado);
            }
        } catch (Exception error) {
            // Every failure, including validation errors and unknown actions, is reported with
            // this one message.
            call.reject("No se pudo guardar el registro en este teléfono. Revisa el espacio disponible.");
        }
    }
}
