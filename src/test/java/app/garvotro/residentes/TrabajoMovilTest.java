/*
 * Tests the queue kept by TrabajoMovil's cola method. Each accion is called through the bridge and
 * the state is read back with listas. Queued entries get increasing orden numbers, and adding or
 * re-queuing must schedule job 4301604. op builds an entry for owner erp::5, and resto adds extra
 * fields such as orden.
 */
package app.garvotro.residentes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class TrabajoMovilTest extends Puente {
    JSONObject cola(String accion, String op) throws Exception {
        return llamar("TrabajoMovil", "cola", "{'accion':'" + accion + "','op':" + op + "}");
    }

    static String op(String id, String cuerpo, String resto) {
        return "{'id':'" + id + "','dueno':'erp::5','cuerpo':'" + cuerpo + "'" + resto + "}";
    }

    JobScheduler agenda() {
        return (JobScheduler) actividad.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void agregarNumeraYProgramaSinDuplicar() throws Exception {
        assertNull(agenda().getPendingJob(4301604));
        cola("agregar", op("a", "x", ""));
        cola("agregar", op("b", "y", ""));
        // A second agregar of "a" is ignored: "a" keeps body x and c gets orden 3.
        cola("agregar", op("a", "otro", ""));
        cola("agregar", op("c", "z", ""));
        assertEquals("a1x,b2y,c3z|", listas());
        assertNotNull(agenda().getPendingJob(4301604));
    }

    @Test
    public void actualizarConservaOrdenYBuscaPorOrden() throws Exception {
        cola("agregar", op("a", "x", ""));
        cola("agregar", op("b", "y", ""));
        // "a" keeps orden 1 and only its body changes. Updating with orden 2 replaces b, which
        // holds that orden, with c.
        cola("actualizar", op("a", "x2", ",'orden':9"));
        assertEquals("a1x2,b2y|", listas());
        cola("actualizar", op("c", "z", ",'orden':2"));
        assertEquals("a1x2,c2z|", listas());
    }

    @Test
    public void actualizarSinEntradaEnColaProgramaElEnvio() throws Exception {
        // Updating an id that is not queued adds it with orden 1 and schedules the job.
        cola("actualizar", op("a", "x", ""));
        assertEquals("a1x|", listas());
        assertNotNull(agenda().getPendingJob(4301604));
    }

    @Test
    public void rechazarReencolarYOlvidar() throws Exception {
        cola("agregar", op("a", "x", ""));
        // rechazar moves "a" to the rejected list, and a second rechazar replaces its body. An
        // agregar of "a" while it is rejected adds nothing.
        cola("rechazar", op("a", "x", ",'orden':1"));
        cola("rechazar", op("a", "x2", ",'orden':1"));
        cola("agregar", op("a", "x3", ""));
        assertEquals("|a1x2", listas());

        agenda().cancel(4301604);
        // reencolar puts "a" back with the next orden, 2, and schedules the job. A second
        // reencolar changes nothing.
        cola("reencolar", op("a", "x3", ""));
        assertNotNull(agenda().getPendingJob(4301604));
        cola("reencolar", op("a", "x4", ""));
        assertEquals("a2x3|", listas());

        cola("rechazar", op("c", "z", ""));
        cola("olvidar", "{'id':'c'}");
        assertEquals("a2x3|", listas());
    }

    @Test
    public void quitarBorraPorOrden() throws Exception {
        cola("agregar", op("a", "x", ""));
        cola("agregar", op("b", "y", ""));
        // quitar removes by orden; an orden that is not present changes nothing.
        llamar("TrabajoMovil", "cola", "{'accion':'quitar','orden':2}");
        llamar("TrabajoMovil", "cola", "{'accion':'quitar','orden':9}");
        assertEquals("a1x|", listas());
    }

    @Test
    public void rechazaDatosFaltantesYAccionesDesconocidas() throws Exception {
        // A missing id, owner or body, or an unknown accion, all get this same message and leave
        // both lists empty.
        String mensaje = "No se pudo guardar el registro en este teléfono. Revisa el espacio disponible.";
        assertEquals(mensaje, error(cola("agregar", "{'dueno':'erp::5','cuerpo':'x'}")));
        assertEquals(mensaje, error(cola("agregar", "{'id':'a','cuerpo':'x'}")));
        assertEquals(mensaje, error(cola("agregar", "{'id':'a','dueno':'erp::5'}")));
        assertEquals(mensaje, error(cola("borrar", op("a", "x", ""))));
        assertEquals("|", listas());
    }
}
