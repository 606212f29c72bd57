/*
 * Installs a package named com.google.android.gms with the SEND permission and binds a Messenger
 * to the REGISTER action, so Firebase's token request is answered on the main looper. The answer
 * is computed locally and involves no server: the installation id plus a SHA-256 of sender,
 * package and id. The same request therefore always gets the same token.
 */
package br.com.pritaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for Google Play services (package com.google.android.gms), the device's part of push,
 * which can't be had here. It puts the package on the Robolectric device with the permission that
 * Firebase checks and answers Firebase's token request over the channel Firebase binds to: a
 * Messenger behind action com.google.android.c2dm.intent.REGISTER. The token is computed from the
 * request: the sender id, the app and the installation id that Firebase sends.
 */
final class ServicosDoGoogle extends Handler {

  static final String PACOTE = "com.google.android.gms";

  private ServicosDoGoogle() {
    super(Looper.getMainLooper());
  }

  /** Installs the stand-in on the device of the running Robolectric test. */
  static void instalar(Application app) {
    PackageInfo gms = new PackageInfo();
    gms.packageName = PACOTE;
    gms.versionCode = 12451000;
    gms.applicationInfo = new ApplicationInfo();
    gms.applicationInfo.packageName = PACOTE;
    gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
    gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
    shadowOf(app.getPackageManager()).installPackage(gms);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(PACOTE),
        new ComponentName(PACOTE, "Registro"),
        new Messenger(new ServicosDoGoogle()).getBinder());
  }

  /** Answers Message(arg1 = id, data = {pkg, data = request}) with {"data": {registration_id}}. */
  @Override
  public void handleMessage(Message pedido) {
    Bundle dados = pedido.getData().getBundle("data");
    String fid = dados.getString("appid");
    Bundle resposta = new Bundle();
    resposta.putString("registration_id", fid + ":" + resumo(
        dados.getString("sender") + "|" + pedido.getData().getString("pkg") + "|" + fid));
    Message volta = Message.obtain();
    volta.arg1 = pedido.arg1;
    Bundle envelope = new Bundle();
    envelope.putBundle("data", resposta);
    volta.setData(envelope);
    try {
      pedido.replyTo.send(volta);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String resumo(String texto) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
