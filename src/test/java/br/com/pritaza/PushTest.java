/*
 * Checks the push request from start to finish: the page calls pedirPush on the bridge, the user
 * answers the permission dialog, and the JSON that the page's callback receives is decoded. The
 * tests run it with Google services installed and permission granted, with permission refused, and
 * with no Google services.
 */
package br.com.pritaza;

import static br.com.pritaza.Iniciar.abrir;
import static br.com.pritaza.Iniciar.ponte;
import static br.com.pritaza.Iniciar.respostaDaPagina;
import static br.com.pritaza.Iniciar.responderPermissao;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  /** The page calls pedirPush, the user answers; returns the JSON that the page is handed. */
  private static JSONObject pedirPush(boolean permitir) throws Exception {
    Activity tela = abrir(null).get();
    ponte(tela, "pedirPush");
    responderPermissao(tela, permitir);
    String js = respostaDaPagina(tela);
    // The page is expected to guard the call so it does nothing when __pritazaPush is not defined.
    assertTrue(js, js.startsWith("window.__pritazaPush && window.__pritazaPush(\""));
    // The argument is the reply quoted as a JavaScript string.
    return new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.length() - 1)).nextValue());
  }

  @Test
  public void permitidoEntregaOTokenDoFirebaseAPagina() throws Exception {
    ServicosDoGoogle.instalar(RuntimeEnvironment.getApplication());
    JSONObject resposta = pedirPush(true);
    assertTrue(resposta.getBoolean("ok"));
    assertEquals("android", resposta.getString("plataforma"));
    assertEquals("br.com.pritaza.teste", resposta.getString("pacote"));
    // A token built by ServicosDoGoogle is the installation id plus ":" plus 43 Base64 characters
    // of SHA-256, so it is always longer than 40.
    assertTrue(resposta.getString("token").length() > 40);
  }

  @Test
  public void recusadoDaSemLicenca() throws Exception {
    // The exact string also fixes the key order: ok, then erro.
    assertEquals("{\"ok\":false,\"erro\":\"sem_licenca\"}", pedirPush(false).toString());
  }

  @Test
  public void semServicosDoGoogleDaErroDoFirebase() throws Exception {
    // ServicosDoGoogle is not installed here, so the token request fails and the error text starts
    // with "firebase: ".
    JSONObject resposta = pedirPush(true);
    assertEquals(false, resposta.getBoolean("ok"));
    assertTrue(resposta.getString("erro"), resposta.getString("erro").startsWith("firebase: "));
  }
}
