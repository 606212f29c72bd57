/*
 * Checks how the push service that the manifest registers turns a Firebase message into a
 * notification: which channel it uses, where the title and text come from, the icon and colour,
 * and the screen and path that a tap opens. It also checks that nothing is posted without
 * POST_NOTIFICATIONS. Every test goes through receber, which empties the tray first, so get(0) is
 * always the notification from that one message.
 */
package br.com.pritaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Clears the tray and hands the push to the service that the manifest registers for MESSAGING_EVENT. */
  private List<Notification> receber(String... chavesEValores) throws Exception {
    // The service class is found through its MESSAGING_EVENT intent filter rather than named, so
    // the test follows the manifest; if no service resolves, the serviceInfo access throws.
    String nome = app.getPackageManager().resolveService(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name;
    NotificationManager gerente = app.getSystemService(NotificationManager.class);
    // Without this, the second receber call in a test would also return the first message's
    // notification, and get(0) could pick the wrong one.
    gerente.cancelAll();
    Bundle dados = new Bundle();
    // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
    // last key.
    for (int i = 0; i < chavesEValores.length; i += 2) dados.putString(chavesEValores[i], chavesEValores[i + 1]);
    FirebaseMessagingService servico = Robolectric.buildService(
        Class.forName(nome).asSubclass(FirebaseMessagingService.class)).create().get();
    // Keys starting with gcm.n. make up the message's notification part; all other keys are plain
    // data.
    servico.onMessageReceived(new RemoteMessage(dados));
    return shadowOf(gerente).getAllNotifications();
  }

  @Test
  public void avisoDoChamadoUsaONotificationEAbreOCaminho() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Both a notification title ("Entregador") and a data titulo ("outro") are sent, so the
    // assertions show that the notification part wins; the data key canal picks the channel.
    Notification aviso = receber("gcm.n.e", "1", "gcm.n.title", "Entregador", "gcm.n.body", "Na portaria",
        "titulo", "outro", "canal", "chamados", "caminho", "/chamados/3").get(0);
    assertEquals("chamados", aviso.getChannelId());
    assertEquals("Entregador", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Na portaria", aviso.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_notificacao, aviso.getSmallIcon().getResId());
    assertEquals(app.getColor(R.color.verde), aviso.color);
    // contentIntent is a PendingIntent; the shadow returns the Intent it wraps, which must carry
    // the data key caminho as an extra.
    Intent abrir = shadowOf(aviso.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
    assertEquals("/chamados/3", abrir.getStringExtra("caminho"));
  }

  @Test
  public void semNotificationUsaODataOuOPadraoNoCanalDeAvisos() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With no notification part, the title falls back to "Aviso de Entrega" and the text comes
    // from data texto; the unknown canal "outro" falls back to "avisos".
    Notification aviso = receber("texto", "Sua encomenda chegou", "canal", "outro").get(0);
    assertEquals("avisos", aviso.getChannelId());
    assertEquals("Aviso de Entrega", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Sua encomenda chegou", aviso.extras.getString(Notification.EXTRA_TEXT));
    // With only titulo sent, the text is the empty string, not null.
    aviso = receber("titulo", "Lembrete").get(0);
    assertEquals("Lembrete", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("", aviso.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void semPermissaoNadaEPostado() throws Exception {
    // An empty tray shows that the service checks the permission before it posts.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(receber("titulo", "x").isEmpty());
  }
}
