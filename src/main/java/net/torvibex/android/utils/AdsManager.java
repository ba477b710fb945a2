/*
 * Lazily created singleton that reads AdMob unit ids from string resources, starts the Mobile Ads
 * SDK and keeps at most one interstitial preloaded. initialize must run before any show call,
 * because the banner and interstitial ids stay null until initAdmob reads them. The interstitial
 * field is filled asynchronously by the load callback and emptied when shown, which triggers the
 * next load. Banners are built fresh on each call, and their container's visibility follows the
 * load outcome.
 */
package net.torvibex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Arrays;
import java.util.List;

import net.torvibex.android.R;

public class AdsManager {

    // INSTANCE

    private static AdsManager instance;

    // ADMOB

    // *** IDENTIFICADORES ADMOB ***
    private String admobAppId;

    // *** BANNER ADMOB ***
    private String admobBannerId;

    // *** INTERSTITIAL ADMOB ***
    private InterstitialAd admobInterstitialAd;
    private String admobInterstitialId;

    // METODOS DE INICIALIZACAO

    private AdsManager() {}

    /**
     * The first call creates the instance; every later call returns that same object, so ids and
     * the preloaded interstitial are shared app-wide.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }

        return instance;
    }

    /**
     * Calling this again re-reads the ids and starts another interstitial load, whose result
     * replaces the held ad.
     */
    public void initialize(Context context) {
        // CARREGA ADMOB
        initAdmob(context);
    }

    private void initAdmob(Context context) {
        // IDENTIFICADORES ADMOB
        this.admobAppId = context.getString(R.string.admob_app_id);
        this.admobBannerId = context.getString(R.string.admob_banner_id);
        this.admobInterstitialId = context.getString(R.string.admob_interstitial_id);

        // INICIALIZA ADMOB
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Devices with these ids are registered as test devices, so their requests receive test
        // ads.
        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "DA21D9A04CD2EF2EEB914FC5C0AD3222", "C2417D0216804BF95D8D58176F828E95");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // Runs after the request configuration is set, so the first interstitial request already
        // uses it.
        initAdmobInterstitial(context);
    }

    // REQUISICAO DE ANUNCIO ADMOB

    public AdRequest createAdmobRequest() {
        return new AdRequest.Builder().build();
    }

    // *** INTERSTITIAL ADMOB ***

    private void initAdmobInterstitial(Context context) {
        // Loading is asynchronous: until onAdLoaded fires, the field stays null and
        // showAdmobInterstitial does nothing.
        InterstitialAd.load(context, admobInterstitialId, createAdmobRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                admobInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // No retry happens here; after a failure only a new initialize call starts another
                // load, since showing requires a loaded ad.
                admobInterstitialAd = null;
            }
        });
    }

    public void showAdmobInterstitial(Activity activity) {
        // CASO O INTERSTITIAL ESTEJA CARREGADO
        if (admobInterstitialAd != null) {
            // EXIBE INTERSTITIAL
            admobInterstitialAd.show(activity);
            // An interstitial shows once: the next one loads in its place
            admobInterstitialAd = null;
            // The application context is passed so the pending load does not hold on to the
            // activity that showed the ad.
            initAdmobInterstitial(activity.getApplicationContext());
        }
    }

    // *** BANNER ADMOB ***

    public void showAdmobBanner(Context context, final ViewGroup container) {
        // CASO O CONTEXTO E O CONTAINER NÃO SEJAM NULOS
        if (context != null && container != null) {
            // CRIA BANNER ADMOB
            final AdView banner = new AdView(context);
            banner.setAdSize(AdSize.SMART_BANNER);
            // The id is null if initialize has not run yet.
            banner.setAdUnitId(admobBannerId);

            // BANNER LISTENER
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The container is revealed only once an ad has actually loaded.
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    container.setVisibility(View.GONE);
                }
            });

            // ADICIONA BANNER
            container.removeAllViews();
            // Clearing first keeps one banner per container when this method is called again.
            container.addView(banner);
            banner.loadAd(createAdmobRequest());
        }
    }
}
