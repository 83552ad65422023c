/*
 * Tests the Sincronizacion job, which sends queued operations to ServidorPrueba. Before each test
 * a user token is stored, giving the owner "erp::5", and the activity is paused, because the job
 * sends nothing while Sincronizacion.foreground is true. Operations are queued through
 * TrabajoMovil's agregar with an owner, method, path, body and next-attempt time (proximo). The
 * tests check the requests the server received, whether the job asked for a retry, and what is
 * left in the queue and in the rejected list.
 */
package app.garvotro.residentes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SincronizacionTest extends Puente {
    ServidorPrueba servidor;
    String token;

    @Before
    public void conSesionYEnSegundoPlano() throws Exception {
        servidor = new ServidorPrueba();
        token = servidor.emitir("erp", null, "5");
        entrar(token);
        control.pause();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    void agregar(String id, String dueno, String metodo, String ruta, String cuerpo, long proximo) throws Exception {
        JSONObject op = new JSONObject().put("id", id).put("dueno", dueno).put("metodo", metodo)
            .put("ruta", ruta).put("cuerpo", cuerpo).put("proximo", proximo);
        llamar("TrabajoMovil", "cola", "{'accion':'agregar','op':" + op + "}");
    }

    @Test
    public void enviaLasOperacionesDelTitular() throws Exception {
        agregar("a", "erp::5", "POST", "/api/permisos", "{\"dias\":2}", 0);
        agregar("b", "erp::5", "PUT", "/api/libro-diario/7", "{\"nota\":\"lista\"}", 0);
        assertFalse(correr(Sincronizacion.class, Sincronizacion.JOB));
        // Requests arrive in queue order, with the stored token as Bearer and the operation id in
        // X-Garvotro-Operacion. Both sent entries are then removed.
        assertArrayEquals(new String[] {"POST", "/api/permisos", "{\"dias\":2}", "Bearer " + token, "a"},
            servidor.recibidas.get(0));
        assertArrayEquals(new String[] {"PUT", "/api/libro-diario/7", "{\"nota\":\"lista\"}", "Bearer " + token, "b"},
            servidor.recibidas.get(1));
        assertEquals("|", listas());
    }

    @Test
    public void rechazaReintentaOSeDetieneSegunLaRespuesta() throws Exception {
        // The server already holds "c" with another body, so sending c answers 409. "r" is not
        // JSON, so it gets 400 and moves to the rejected list with a message. c stays queued and
        // the job asks for a retry.
        servidor.operaciones.put("c", "{\"v\":1}");
        agregar("r", "erp::5", "POST", "/api/permisos", "no es json", 0);
        agregar("c", "erp::5", "POST", "/api/permisos", "{\"v\":2}", 0);
        assertTrue(correr(Sincronizacion.class, Sincronizacion.JOB));
        assertEquals("c2{\"v\":2}|r1no es json", listas());
        JSONObject rechazada = llamar("TrabajoMovil", "cola", "{'accion':'listas'}")
            .getJSONObject("data").getJSONArray("rechazadas").getJSONObject(0);
        assertEquals("El servidor no aceptó esta operación (400). Revisa los datos y vuelve a enviarla.",
            rechazada.getString("mensaje"));

        // A token the server did not sign gets 401, which ends the run.
        entrar(token.substring(0, token.lastIndexOf('.')) + ".AAAA");
        agregar("d", "erp::5", "POST", "/api/permisos", "{}", 0);
        servidor.recibidas.clear();
        // With the altered signature, c is sent first and gets 401. The run stops there without a
        // retry, so d is never sent and both stay queued.
        assertFalse(correr(Sincronizacion.class, Sincronizacion.JOB));
        assertEquals(1, servidor.recibidas.size());
        assertEquals("c2{\"v\":2},d3{}|r1no es json", listas());
    }

    @Test
    public void saltaLoQueNoLeTocaEnviar() throws Exception {
        agregar("otro", "erp::6", "POST", "/api/permisos", "{}", 0);
        agregar("fuera", "erp::5", "POST", "/api/otra-cosa", "{}", 0);
        agregar("luego", "erp::5", "POST", "/api/permisos", "{}", System.currentTimeMillis() + 600_000);
        // Nothing is sent: "otro" belongs to another owner, "fuera" has a path the job does not
        // send, and "luego" is due ten minutes ahead. All three stay queued and the job asks for a
        // retry.
        assertTrue(correr(Sincronizacion.class, Sincronizacion.JOB));
        assertEquals(0, servidor.recibidas.size());
        assertEquals("otro1{},fuera2{},luego3{}|", listas());

        agregar("ya", "erp::5", "POST", "/api/permisos", "{}", 0);
        control.resume();
        // In the foreground the job sends nothing but asks for a retry. With no session it asks
        // for none.
        assertTrue(correr(Sincronizacion.class, Sincronizacion.JOB));
        llamar("SesionSegura", "borrar", "{}");
        assertFalse(correr(Sincronizacion.class, Sincronizacion.JOB));
        assertEquals(0, servidor.recibidas.size());
    }
}
