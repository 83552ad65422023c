/*
 * Tests the SesionSegura plug-in and two token helpers in Sincronizacion. The token must be stored
 * encrypted under "datos" in the "sesion_cifrada" preferences, read back and erased through the
 * bridge, and refused when it is empty or the stored data was altered. titular must derive an
 * owner key from the token payload. token builds a JWT-shaped string whose middle part is the
 * payload, quotes turned double, in unpadded URL-safe Base64.
 */
package app.garvotro.residentes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class SesionSeguraTest extends Puente {
    static String token(String carga) {
        return "cabecera." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(carga.replace('\'', '"').getBytes(StandardCharsets.UTF_8)) + ".firma";
    }

    SharedPreferences preferencias() {
        return actividad.getSharedPreferences("sesion_cifrada", Context.MODE_PRIVATE);
    }

    @Test
    public void guardaCifradoLeeYBorra() throws Exception {
        assertTrue(llamar("SesionSegura", "guardar", "{'token':'uno.dos.tres'}").getBoolean("success"));
        String datos = preferencias().getString("datos", "");
        assertNotEquals("", datos);
        // The stored value, once Base64-decoded, must not contain the plain token.
        assertFalse(new String(android.util.Base64.decode(datos, 0), StandardCharsets.UTF_8).contains("uno"));
        assertEquals("uno.dos.tres", llamar("SesionSegura", "leer", "{}").getJSONObject("data").getString("token"));
        assertEquals("uno.dos.tres", Sincronizacion.llave(actividad));

        assertTrue(llamar("SesionSegura", "borrar", "{}").getBoolean("success"));
        assertFalse(llamar("SesionSegura", "leer", "{}").getJSONObject("data").has("token"));
        assertEquals("", Sincronizacion.llave(actividad));
    }

    @Test
    public void rechazaSesionFaltanteOAlterada() throws Exception {
        assertEquals("Falta la sesión.", error(llamar("SesionSegura", "guardar", "{}")));
        assertEquals("Falta la sesión.", error(llamar("SesionSegura", "guardar", "{'token':''}")));

        entrar("uno.dos.tres");
        String datos = preferencias().getString("datos", "");
        // Four Base64 characters cover the first three stored bytes, so replacing them must make
        // decryption fail.
        preferencias().edit().putString("datos", "AAAA" + datos.substring(4)).commit();
        assertEquals("Android no pudo recuperar la sesión. Vuelve a entrar.",
            error(llamar("SesionSegura", "leer", "{}")));
    }

    @Test
    public void titularSaleDeLaCargaDelToken() throws Exception {
        long exp = System.currentTimeMillis() / 1000 + 3600;
        // "personal" gives origen:administrador_id:obrero_id. Another origin with a null
        // administrador_id gives "erp::5" from usuario. An expired or missing exp, or "personal"
        // without obrero_id, gives "".
        assertEquals("personal:7:12", Sincronizacion.titular(
            token("{'origen':'personal','administrador_id':7,'obrero_id':12,'exp':" + exp + "}")));
        assertEquals("erp::5", Sincronizacion.titular(
            token("{'origen':'erp','administrador_id':null,'usuario':5,'exp':" + exp + "}")));
        assertEquals("", Sincronizacion.titular(token("{'usuario':5,'exp':" + (exp - 7200) + "}")));
        assertEquals("", Sincronizacion.titular(token("{'usuario':5}")));
        assertEquals("", Sincronizacion.titular(token("{'origen':'personal','usuario':5,'exp':" + exp + "}")));
    }
}
