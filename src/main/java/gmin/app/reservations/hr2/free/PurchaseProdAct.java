/*
 * Shows whether the ad-removal product is bought and lets the user buy it. onCreate sets the theme
 * and layout and wires the buy and close buttons. showState reads the bought state from
 * AdsRemovalChecker and sets the state text and the buy button. It runs in onStart and after each
 * buy attempt, so the screen is refreshed whenever it becomes visible again.
 */
package gmin.app.reservations.hr2.free;

import app.db.AdsRemovalChecker;
import app.db.ThemeUtils;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import store.PurchaseStore;

/**
 * The purchase screen: shows whether the product that removes the ads and unlocks the paid
 * features is bought, and starts the store's purchase flow for it.
 */
public class PurchaseProdAct extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        // Android requires window features to be requested before setContentView, so this step
        // must stay ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_purchase_prod);

        findViewById(R.id.purchaseBuyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result from the store shows the "not done" message; the state is
                // refreshed either way.
                if (!PurchaseStore.purchase(PurchaseProdAct.this, PurchaseStore.PRODUCT_REMOVE_ADS)) {
                    ThemeUtils.showMessage(PurchaseProdAct.this, getString(R.string.purchase_not_done));
                }
                showState();
            }
        });
        findViewById(R.id.purchaseCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        showState();
    }

    private void showState() {
        boolean paid = AdsRemovalChecker.isAdsRemoved(this);
        ((TextView) findViewById(R.id.purchaseState)).setText(paid ? R.string.purchase_state_paid : R.string.purchase_state_unpaid);
        // Once the product is paid, the buy button is hidden, so a bought product never offers a
        // second purchase.
        findViewById(R.id.purchaseBuyBtn).setVisibility(paid ? View.GONE : View.VISIBLE);
    }
}
