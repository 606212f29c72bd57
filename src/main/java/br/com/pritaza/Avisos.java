package br.com.pritaza;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recebe o aviso (push) e mostra na bandeja de notificações. A
 * notificação leva para o app, na página certa.
 *
 * DOIS canais da mesma importância (alta → toca e desce na bandeja):
 *  - "avisos": encomenda que chegou, lembrete, resposta do morador.
 *  - "chamados": a portaria chamando (tem entregador esperando), com
 *    som e padrão de vibração diferentes. Escolhido pelo campo
 *    "canal: chamados" no "data" do push. O som de "avisos" fica com o
 *    do sistema; o de "chamados" vem do tom de alarme.
 */
public class Avisos extends FirebaseMessagingService {

  /**
   * Android keeps the importance, sound and vibration a channel had when it was first created.
   * Calling this again only refreshes the name and description, so changing those settings needs a
   * new channel id.
   */
  static final String CANAL_DOS_AVISOS = "avisos";
  static final String CANAL_DOS_CHAMADOS = "chamados";

  /**
   * Cria (e atualiza) os dois canais. A importância alta faz a
   * notificação chegar tocando e descendo na bandeja; "chamados" usa o
   * tom de alarme e vibração mais longa.
   */
  static void criarCanais(Context contexto) {
    NotificationManager gerente = contexto.getSystemService(NotificationManager.class);
    if (gerente == null) return;
    NotificationChannel avisos = new NotificationChannel(
        CANAL_DOS_AVISOS, "Encomendas e avisos",
        NotificationManager.IMPORTANCE_HIGH);
    avisos.setDescription("A encomenda que chegou, o lembrete de buscar, a resposta do morador e o cadastro aprovado.");
    avisos.enableVibration(true);
    // Starts at once, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms again: 1 s in all.
    avisos.setVibrationPattern(new long[]{0, 400, 200, 400});
    gerente.createNotificationChannel(avisos);

    NotificationChannel chamados = new NotificationChannel(
        CANAL_DOS_CHAMADOS, "Entregador na portaria",
        NotificationManager.IMPORTANCE_HIGH);
    chamados.setDescription(
        "A portaria chamando: tem entregador esperando. Toca o som de alarme.");
    chamados.enableVibration(true);
    // Four 1000 ms pulses with 400 ms gaps between them: 5.2 s in all.
    chamados.setVibrationPattern(new long[]{0, 1000, 400, 1000, 400, 1000, 400, 1000});
    chamados.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    gerente.createNotificationChannel(chamados);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // O token vai pra página pelo pedido de push (MainActivity); aqui não
    // fazemos nada.
  }

  @Override
  public void onMessageReceived(RemoteMessage mensagem) {
    super.onMessageReceived(mensagem);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Sem a permissão, o sistema não mostra a notificação: nem tenta.
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) return;
    }
    // On Android 8 and later, a notification posted to a channel that doesn't exist is not shown,
    // so the channels are made before the builder runs.
    criarCanais(this);

    // The notification payload wins over "titulo" and "texto" in the data map.
    RemoteMessage.Notification n = mensagem.getNotification();
    Map<String, String> dados = mensagem.getData();
    // Campo ausente no "data" vira o valor padrão, nunca erro.
    String titulo = n != null && n.getTitle() != null
        ? n.getTitle() : dados.getOrDefault("titulo", "Aviso de Entrega");
    String texto = n != null && n.getBody() != null
        ? n.getBody() : dados.getOrDefault("texto", "");
    String caminho = dados.get("caminho");
    // "chamados" só quando o push pedir.
    String canal = "chamados".equals(dados.get("canal")) ? CANAL_DOS_CHAMADOS : CANAL_DOS_AVISOS;

    Intent abrir = new Intent(this, MainActivity.class);
    abrir.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (caminho != null) abrir.putExtra("caminho", caminho);
    // (int) (millis % Integer.MAX_VALUE) stays between 0 and 2147483646. A new request code per
    // push keeps FLAG_UPDATE_CURRENT from overwriting the "caminho" of a notification that is
    // still showing.
    PendingIntent aoTocar = PendingIntent.getActivity(this,
        (int) (System.currentTimeMillis() % Integer.MAX_VALUE), abrir,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification aviso = new Notification.Builder(this, canal)
        .setSmallIcon(R.drawable.ic_notificacao)
        .setColor(getColor(R.color.verde))
        .setContentTitle(titulo)
        .setContentText(texto)
        .setStyle(new Notification.BigTextStyle().bigText(texto))
        .setAutoCancel(true)
        .setContentIntent(aoTocar)
        .build();

    NotificationManager gerente = getSystemService(NotificationManager.class);
    if (gerente != null) {
      // Each push gets a new id, so notifications stack up. Reusing an id would replace the
      // earlier notification.
      gerente.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), aviso);
    }
  }
}
