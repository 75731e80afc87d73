/*
 * Hosts three tabs, each a RelativeLayout header paired with an Itemframe fragment in the content
 * container, and handles back-key presses with a two-press exit. onCreate finds the header views
 * before initViews, which needs their layout params. setTabSelection greys every header, hides
 * every existing fragment, then highlights one header and adds or shows its fragment. Fragments
 * are created lazily and looked up by their tag, which is also the string stored in their mode.
 */
package com.example.oldmanphone;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class JisuanmainActivity extends FragmentActivity {

	private RelativeLayout moneylay;

	private RelativeLayout pricelay;

	private RelativeLayout numberlay;

	/**
	 * Each tab fragment stays null until its tab is first chosen or it is found by tag after a
	 * recreation; hideFragments skips null ones.
	 */
	private Itemframe moneyframe;

	private Itemframe priceframe;

	private Itemframe numberframe;

	private FragmentManager fragmentManager;

	// 再次点击返回界面退出
	private TextView exittishitext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jisuanmain);
		exittishitext = (TextView) findViewById(R.id.exittishi);
		exittishitext.setVisibility(View.GONE);
		moneylay = (RelativeLayout) findViewById(R.id.xuexi_layout);
		pricelay = (RelativeLayout) findViewById(R.id.detection_layout);
		numberlay = (RelativeLayout) findViewById(R.id.news_layout);
		initViews();
	}

	/**
	 * These are the headers' own params objects, changed in place and set back so the new margins
	 * take effect.
	 */
	private LinearLayout.LayoutParams moneyparams, priceparams, numberparams;

	private void initViews() {
		moneyparams=(LinearLayout.LayoutParams) moneylay.getLayoutParams();
		priceparams=(LinearLayout.LayoutParams) pricelay.getLayoutParams();
		numberparams=(LinearLayout.LayoutParams) numberlay.getLayoutParams();
		fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager has put the old tabs back under their mode; they
		// are reused.
		moneyframe = (Itemframe) fragmentManager.findFragmentByTag("money");
		priceframe = (Itemframe) fragmentManager.findFragmentByTag("price");
		numberframe = (Itemframe) fragmentManager.findFragmentByTag("number");
		// Copies each fragment's tag into its mode, the same string setTabSelection gives a
		// fragment it creates.
		for (Fragment fragment : fragmentManager.getFragments()) ((Itemframe) fragment).mode = fragment.getTag();
		moneylay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabSelection(0, 0);
			}
		});
		pricelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabSelection(1, 0);
			}
		});
		numberlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabSelection(2, 0);
			}
		});
		// 第一次启动时选中第0个tab
		setTabSelection(0, 0);
	}

	/**
	 * Selecting price, for example: every header turns grey with bottom margin 2, the money
	 * fragment is hidden, the price header turns white with bottom margin 0, and its fragment is
	 * added under tag "price". An index outside 0 to 2 leaves everything hidden and grey.
	 */
	private void setTabSelection(int index, int tabindex) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		clearSelection();
		hideFragments(transaction);
		switch (index) {
		case 0:
			moneylay.setBackgroundResource(R.color.white);
			moneyparams.setMargins(0, 0, 2, 0);
			moneylay.setLayoutParams(moneyparams);
			if (moneyframe == null) {
				moneyframe = new Itemframe();
				moneyframe.mode ="money";
				transaction.add(R.id.content, moneyframe, moneyframe.mode);
			} else {
				transaction.show(moneyframe);
			}
			break;
		case 1:
			pricelay.setBackgroundResource(R.color.white);
			priceparams.setMargins(0, 0, 2, 0);
			pricelay.setLayoutParams(priceparams);
			if (priceframe == null) {
				priceframe = new Itemframe();
				priceframe.mode = "price";
				transaction.add(R.id.content, priceframe, priceframe.mode);
			} else {
				transaction.show(priceframe);
			}
			break;
		case 2:
			numberlay.setBackgroundResource(R.color.white);
			numberparams.setMargins(0, 0, 2, 0);
			numberlay.setLayoutParams(numberparams);
			if (numberframe == null) {
				numberframe = new Itemframe();
				numberframe.mode = "number";
				transaction.add(R.id.content, numberframe, numberframe.mode);
			} else {
				transaction.show(numberframe);
			}
			break;
		}
		// Hiding, adding and showing all happen in this one commit.
		transaction.commit();
	}

	/**
	 * The 2-pixel bottom margin on unselected headers is removed only from the selected one.
	 */
	private void clearSelection() {
		moneylay.setBackgroundResource(R.color.F1F1F1);
		pricelay.setBackgroundResource(R.color.F1F1F1);
		numberlay.setBackgroundResource(R.color.F1F1F1);
		moneyparams.setMargins(0, 0, 2, 2);
		moneylay.setLayoutParams(moneyparams);
		priceparams.setMargins(0, 0, 2, 2);
		pricelay.setLayoutParams(priceparams);
		numberparams.setMargins(0, 0, 2, 2);
		numberlay.setLayoutParams(numberparams);
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (moneyframe != null) {
			transaction.hide(moneyframe);
		}
		if (priceframe != null) {
			transaction.hide(priceframe);
		}
		if (numberframe != null) {
			transaction.hide(numberframe);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The first back press shows the hint for 3000 ms; a second press while it is still
			// visible goes to the default handling.
			if (exittishitext.getVisibility() == View.GONE) {
				exittishitext.setVisibility(View.VISIBLE);
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						exittishitext.setVisibility(View.GONE);
						handler.removeCallbacks(this);
					}
				}, 3000);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		// Returns true with no action, so the search key is consumed.
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the runtime for a garbage collection after the default teardown.
		System.gc();
	}

}
