/*
 * Shows a fixed-height ad strip over the shared touch handler in one frame layout. onSetup builds
 * that layout and the ad view but does not attach the ad. onPrepare and onRelease then add and
 * remove the ad, with adShown recording whether it is attached. onSetup must run first, because
 * the other two methods use the layout and view it creates.
 */
package jp.co.belvadex.android.globes_lite;

import android.widget.FrameLayout;

import jp.co.nobot.libAdMaker.b;
import jp.co.nobot.libAdMaker.libAdMaker;

//==============================================
//	概要	OpenGLアクティビティ
//==============================================

public class OpenGLActivity extends jp.co.belvadex.android.globes_common.OpenGLActivity
{
	// 広告ビュー
	private libAdMaker					adView;
	
	// 広告の表示フラグ
	private boolean						adShown;
	
	//============================================
	//	概要	セットアップ処理
	//============================================
	
	@Override
	public final void onSetup()
	{
		// コンテンツレイアウトの生成
		contentLayout = new FrameLayout(this);
		
		// 広告ビューの生成
		{
			// 広告ビューのレイアウトの設定
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// A fixed height of 75 pixels replaces the WRAP_CONTENT given in the constructor.
			layoutParams.height = 75;
			
			// 広告ビューの設定
			adView = new libAdMaker(this);
			adView.setLayoutParams(layoutParams);
			adView.setHorizontalScrollBarEnabled(false);

			adView.a(this);
	        adView.a = "YOUR_ADMAKER_ID_1";
	        adView.b = "YOUR_ADMAKER_ID_2";
	        
	        // 広告URLの設定
	        adView.a("http://images.ad-maker.info/apps/YOUR_APP_ID.html");
			
	        // 広告設定
			new b();
			b.a();
			adView.a();
		}
		
		// タッチハンドラーのセットアップ
		{
			// タッチハンドラーの設定
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			// The touch handler comes from the base activity and fills the whole layout.
			touchHandler.setLayoutParams(layoutParams);
			// It is added before the ad view, so the ad view, added later, draws on top of it.
			contentLayout.addView(touchHandler);
		}
		
		// 広告の表示フラグを解除
		adShown = false;
	}
	
	//============================================
	//	概要	準備処理
	//============================================
	
	@Override
	public final void onPrepare()
	{
		// 広告が表示されていないか？
		if (!adShown)
		{
			// 広告を表示
			contentLayout.addView(adView);
			// Adding a view that already has a parent throws, so this flag makes repeated
			// onPrepare calls add the ad only once.
			adShown = true;
		}
	}
	
	//============================================
	//	概要	解放処理
	//============================================
	
	@Override
	public final void onRelease()
	{
		// 広告が表示されているか？
		if (adShown)
		{
			// 広告を表示から除去
			contentLayout.removeView(adView);
			// Clearing the flag lets the next onPrepare attach the ad again.
			adShown = false;
		}
	}
	
}
