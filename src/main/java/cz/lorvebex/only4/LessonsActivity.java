/*
 * Hosts the lessons list and routes what the user picks in it. A chosen lesson opens
 * ExercisesActivity with its number, name and description in a Bundle. Purchases and owned-product
 * queries run on AsyncTasks that call StoreBilling off the main thread. Each task posts its result
 * on the process-wide EventBus from onPostExecute, and the @Subscribe methods here record each
 * owned SKU as a true boolean in the app's SharedPreferences and then tell the requesting
 * LessonsFragment to refresh. The activity is on the bus only from onResume to onPause, so it
 * receives results only while resumed.
 */
package cz.lorvebex.only4;

import static cz.lorvebex.only4.DebugLog.TAG;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import co.elnolix.otto.EventBus;
import co.elnolix.utils.billing.IabException;
import co.elnolix.utils.billing.IabResult;
import co.elnolix.utils.billing.StoreBilling;

import com.squareup.otto.Subscribe;

import cz.lorvebex.only4.app.R;

import java.util.List;

/**
 * The start: shows the lessons list, opens a lesson's exercises or the settings, and buys and
 * restores lessons through the store's billing.
 */
public class LessonsActivity extends AppCompatActivity implements OnLessonListener {

    /**
     * The download that a purchase starts. LessonsFragment dismisses only its own managers.
     */
    private LessonContentDownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lessons_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here until onPause, results posted by PurchaseTask and QueryProductsTask reach
        // onPurchase and onProductsQueried.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getInstance().unregister(this);
        // The download that onPurchase started is dismissed when leaving. The field is then
        // cleared, so a later pause never dismisses the same manager again.
        if (downloadManager != null) {
            downloadManager.dismiss();
            downloadManager = null;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lessons, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLessonSelected(Lesson lesson) {
        // The number goes under POSITION_KEY, and the name and description under the literal keys
        // "lesson" and "description". All three travel in one Bundle under PREFS_ARGS_KEY, so
        // ExercisesActivity must first read that Bundle.
        Bundle args = new Bundle();
        args.putInt(AppConstants.POSITION_KEY, lesson.lessonNumber);
        args.putString("lesson", lesson.lessonName);
        args.putString("description", lesson.lessonDescription);
        Intent intent = new Intent(this, ExercisesActivity.class);
        intent.putExtra(AppConstants.PREFS_ARGS_KEY, args);
        startActivity(intent);
    }

    @Override
    public void purchaseProduct(String sku, int requestCode, LessonsFragment listener) {
        // The outcome comes back later as a PurchaseResult on the bus, delivered to onPurchase,
        // not as a return value here.
        new PurchaseTask(sku, requestCode, listener).execute();
    }

    @Override
    public void queryProducts(List<String> skus, LessonsFragment lessonsFragment) {
        // The owned SKUs come back as an OwnedProducts event, delivered to onProductsQueried.
        new QueryProductsTask(skus, lessonsFragment).execute();
    }

    /**
     * Paid: the lesson is marked purchased and its content downloaded. Unpaid: it stays locked
     * and the store's message is shown.
     */
    @Subscribe
    public void onPurchase(PurchaseTask.PurchaseResult result) {
        Log.d(TAG, getClass().getSimpleName() + ".onPurchase " + result.sku + " failure: " + (result.failure == null ? "none" : result.failure.getMessage()));
        if (result.failure == null) {
            // The SKU itself is the preference key. commit writes synchronously, so the flag is
            // stored before the fragment refreshes.
            getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit().putBoolean(result.sku, true).commit();
            result.listener.refresh();
            // The fragment listens to the download, and the purchase's requestCode is handed to
            // download unchanged.
            downloadManager = new LessonContentDownloadManager(this);
            downloadManager.setListener(result.listener);
            downloadManager.download(result.requestCode);
        } else {
            // Only the store's message is shown. The one button carries the cancel label and has
            // no listener, so it only closes the dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.purchase_error_title);
            alert.setMessage(result.failure.getMessage());
            alert.setPositiveButton(R.string.alert_dialog_cancel, null);
            alert.create().show();
        }
    }

    @Subscribe
    public void onProductsQueried(QueryProductsTask.OwnedProducts owned) {
        // Only SKUs the store reports are set, and SKUs it leaves out are never cleared. One
        // commit covers them all; an empty list still commits and refreshes.
        SharedPreferences.Editor editor = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit();
        for (String sku : owned.skus) {
            editor.putBoolean(sku, true);
        }
        editor.commit();
        owned.listener.refresh();
    }

    /**
     * doInBackground returns null when purchase returns normally, and the IabException's result
     * otherwise. That null is what onPurchase reads as success.
     */
    public static class PurchaseTask extends AsyncTask<Void, Void, IabResult> {
        private final String sku;
        private final int requestCode;
        private final LessonsFragment listener;

        public PurchaseTask(String sku, int requestCode, LessonsFragment listener) {
            this.sku = sku;
            this.requestCode = requestCode;
            this.listener = listener;
        }

        @Override
        protected IabResult doInBackground(Void... voids) {
            try {
                StoreBilling.purchase(sku);
                return null;
            } catch (IabException e) {
                return e.getResult();
            }
        }

        @Override
        protected void onPostExecute(IabResult failure) {
            // onPostExecute runs on the main thread, so subscribers get the event there.
            EventBus.getInstance().post(new PurchaseResult(failure));
        }

        /**
         * An inner class: building a result copies the sku, requestCode and listener of the task
         * that made it, through PurchaseTask.this.
         */
        public class PurchaseResult {
            public final String sku = PurchaseTask.this.sku;
            public final int requestCode = PurchaseTask.this.requestCode;
            public final LessonsFragment listener = PurchaseTask.this.listener;
            /**
             * Null when the purchase went through.
             */
            public final IabResult failure;

            public PurchaseResult(IabResult failure) {
                this.failure = failure;
            }
        }
    }

    /**
     * Asks StoreBilling which of the given SKUs are owned and hands the answer, with the
     * requesting fragment, to the bus.
     */
    public static class QueryProductsTask extends AsyncTask<Void, Void, List<String>> {
        private final List<String> skus;
        private final LessonsFragment listener;

        public QueryProductsTask(List<String> skus, LessonsFragment listener) {
            this.skus = skus;
            this.listener = listener;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            return StoreBilling.queryOwned(skus);
        }

        @Override
        protected void onPostExecute(List<String> owned) {
            EventBus.getInstance().post(new OwnedProducts(owned));
        }

        public class OwnedProducts {
            public final List<String> skus;
            /**
             * Like PurchaseResult, it takes the listener from the enclosing task when built.
             */
            public final LessonsFragment listener = QueryProductsTask.this.listener;

            public OwnedProducts(List<String> skus) {
                this.skus = skus;
            }
        }
    }
}
