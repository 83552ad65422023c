/*
 * Keeps the web layer's session token in private SharedPreferences, encrypted with an AES/GCM key
 * held in the Android Keystore under a fixed alias. guardar encrypts the token and stores the
 * ciphertext next to its IV, leer reads both back and decrypts them, and borrar clears the
 * preferences. Each method answers the JavaScript caller by resolving or rejecting the PluginCall.
 * Only guardar may create the key. The background job in Sincronizacion reads the same preference
 * file, keys and alias directly, so those names must change together.
 */
package app.garvotro.residentes;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Guarda la sesión en SharedPreferences cifrada con AES/GCM y una clave
 * del Keystore de Android.
 */
@CapacitorPlugin(name = "SesionSegura")
public class SesionSegura extends Plugin {
    /**
     * Sincronizacion.llave hardcodes this same alias, so renaming it here stops the background job
     * from decrypting the token.
     */
    private static final String ALIAS = "garvotro.residente.sesion";

    /**
     * The file name "sesion_cifrada" is repeated in Sincronizacion.llave.
     */
    private SharedPreferences preferencias() {
        return getContext().getSharedPreferences("sesion_cifrada",
            android.content.Context.MODE_PRIVATE);
    }

    /**
     * Looks up the key first and generates it only when it is missing and crear is true. The
     * method is synchronized on the plugin instance, so two concurrent calls cannot interleave the
     * lookup and the generation.
     */
    private synchronized SecretKey clave(boolean crear) throws Exception {
        KeyStore almacen = KeyStore.getInstance("AndroidKeyStore");
        almacen.load(null);
        SecretKey existente = (SecretKey) almacen.getKey(ALIAS, null);
        // With crear false and no key stored, this returns null. Cipher.init in leer then throws,
        // and the call is rejected.
        if (existente != null || !crear) return existente;

        KeyGenerator generador = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        // The key is limited to GCM with no padding, which matches the "AES/GCM/NoPadding"
        // transformation used by both readers; the Keystore refuses a key used in any other mode.
        generador.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generador.generateKey();
    }

    @PluginMethod
    public void guardar(PluginCall call) {
        String token = call.getString("token");
        if (token == null || token.isEmpty()) {
            call.reject("Falta la sesión.");
            return;
        }

        try {
            Cipher cifrador = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one for each encryption.
            // Decryption needs that exact IV, which is why getIV is stored alongside the data.
            cifrador.init(Cipher.ENCRYPT_MODE, clave(true));
            byte[] cifrado = cifrador.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // commit writes synchronously and returns whether the write reached storage, so the
            // result reported to JavaScript reflects the disk.
            boolean guardado = preferencias().edit()
                .putString("iv", Base64.encodeToString(cifrador.getIV(), Base64.NO_WRAP))
                .putString("datos", Base64.encodeToString(cifrado, Base64.NO_WRAP))
                .commit();
            if (guardado) call.resolve();
            else call.reject("No se pudo guardar la sesión en el dispositivo.");
        } catch (Exception error) {
            call.reject("Android no pudo proteger la sesión.");
        }
    }

    @PluginMethod
    public void leer(PluginCall call) {
        try {
            String datos = preferencias().getString("datos", null);
            JSObject respuesta = new JSObject();
            // When nothing has been saved, the call resolves with an object that has no token
            // field rather than rejecting.
            if (datos == null) {
                call.resolve(respuesta);
                return;
            }

            String iv = preferencias().getString("iv", "");
            Cipher cifrador = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the default GCM tag produced by guardar. If the data
            // or IV has been altered, or the key has been replaced, doFinal throws and the call is
            // rejected.
            cifrador.init(Cipher.DECRYPT_MODE, clave(false),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] descifrado = cifrador.doFinal(Base64.decode(datos, Base64.NO_WRAP));
            respuesta.put("token", new String(descifrado, StandardCharsets.UTF_8));
            call.resolve(respuesta);
        } catch (Exception error) {
            call.reject("Android no pudo recuperar la sesión. Vuelve a entrar.");
        }
    }

    @PluginMethod
    public void borrar(PluginCall call) {
        // Clearing removes both "iv" and "datos". The Keystore key remains and is reused by the
        // next guardar.
        if (preferencias().edit().clear().commit()) call.resolve();
        else call.reject("No se pudo cerrar la sesión del dispositivo.");
    }
}
