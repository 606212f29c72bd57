/*
 * Starts the app under Robolectric in the order Android uses and offers the helpers that
 * MainActivityTest and PushTest share. abrir creates every content provider, then the launcher
 * activity with an optional caminho extra. The other helpers reach into the activity's frame (page
 * at index 0, splash at index 1), call the JavaScript bridge, wait for the page to be handed a
 * reply, and answer the permission dialog. iniciar drives these helpers from system properties and
 * prints what the app shows.
 */
package br.com.pritaza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android does and prints what it shows (README):
 * mvn -q test -Dtest=Iniciar [-Dcaminho=/encomendas] [-Dpush=permitir|negar]
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

  /** The manifest's content providers, highest initOrder first, then the launcher activity. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> ActivityController<T> abrir(String caminho) throws Exception {
    // FirebaseApp is static: a fresh device has none.
    FirebaseApp.clearInstancesForTest();
    Application app = RuntimeEnvironment.getApplication();
    PackageManager pm = app.getPackageManager();
    // Android creates content providers before any activity, so they are built here first; if the
    // package declares none, this array is null and the sort throws.
    ProviderInfo[] provedores = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    // Negating initOrder puts higher orders first: orders 100 and 0 become -100 and 0, so the
    // provider with 100 is created first.
    Arrays.sort(provedores, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
    for (ProviderInfo p : provedores) {
      // Passing the ProviderInfo to create gives each provider the authority and settings from the
      // manifest.
      Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
    }
    // The intent comes from the manifest's launcher entry; caminho is the same extra that a
    // notification tap delivers.
    Intent inicio = pm.getLaunchIntentForPackage(app.getPackageName());
    if (caminho != null) inicio.putExtra("caminho", caminho);
    Class<T> tela = (Class<T>) Class.forName(inicio.getComponent().getClassName());
    // setup() runs create, start, post-create, resume and visible, so the page load has already
    // been requested when this returns.
    return Robolectric.buildActivity(tela, inicio).setup();
  }

  /** The activity's frame: the page, then the splash over it. */
  private static ViewGroup moldura(Activity tela) {
    // The child indexes used by pagina and abertura depend on this layout order: page first,
    // splash drawn over it.
    return (ViewGroup) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView pagina(Activity tela) {
    return (WebView) moldura(tela).getChildAt(0);
  }

  static View abertura(Activity tela) {
    return moldura(tela).getChildAt(1);
  }

  /** Calls a method of the PritaZaNativo bridge as the page's JavaScript does. */
  static Object ponte(Activity tela, String metodo) throws Exception {
    // The bridge is found by the name the page's JavaScript uses; getMethod only finds public
    // methods that take no arguments.
    Object ponte = shadowOf(pagina(tela)).getJavascriptInterface("PritaZaNativo");
    Method m = ponte.getClass().getMethod(metodo);
    // setAccessible lets invoke succeed even when the bridge's own class is not public.
    m.setAccessible(true);
    return m.invoke(ponte);
  }

  /** Runs the main looper until the page is handed some JavaScript, for at most 30 s. */
  static String respostaDaPagina(Activity tela) throws InterruptedException {
    // 600 rounds of 50 ms give the 30 s limit; idle runs the tasks posted to the main looper, and
    // the sleep gives background threads time to post their replies. If nothing arrives in that
    // time, the method returns null.
    for (int i = 0; i < 600 && shadowOf(pagina(tela)).getLastEvaluatedJavascript() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return shadowOf(pagina(tela)).getLastEvaluatedJavascript();
  }

  /** The user's answer to the POST_NOTIFICATIONS dialog. */
  static void responderPermissao(Activity tela, boolean permitir) {
    // The permission is granted before the callback, so a check made inside it sees the new state;
    // a denial leaves the permission unchanged.
    if (permitir) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The request code is taken from the activity's last permission request; if nothing was
    // requested, this throws, so pedirPush must be called first.
    tela.onRequestPermissionsResult(shadowOf(tela).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.POST_NOTIFICATIONS},
        new int[]{permitir ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
  }

  @Test
  public void iniciar() throws Exception {
    // Without this install, the Firebase token request cannot be answered and the page gets a
    // Firebase error instead.
    ServicosDoGoogle.instalar(RuntimeEnvironment.getApplication());
    Activity tela = abrir(System.getProperty("caminho")).get();
    WebView pagina = pagina(tela);
    System.out.println("endereço: " + shadowOf(pagina).getLastLoadedUrl());
    System.out.println("user agent: " + pagina.getSettings().getUserAgentString());
    System.out.println("abertura cobre a página: " + (abertura(tela).getVisibility() == View.VISIBLE));
    String push = System.getProperty("push");
    if (push != null) {
      ponte(tela, "pedirPush");
      // Any value other than "permitir" counts as a denial.
      responderPermissao(tela, push.equals("permitir"));
      System.out.println("página recebe: " + respostaDaPagina(tela));
    }
  }
}
