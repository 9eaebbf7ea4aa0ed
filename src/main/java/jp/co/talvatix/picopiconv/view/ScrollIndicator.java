/*
 * Scrolls the scene vertically by touch drags and draws a fading scrollbar thumb at the right edge
 * of the main view. Each pressed frame after the first moves the scene offset by the finger's
 * movement in dp, clamps it between 0 and -(getHeightDP - getRealHeightDP), and sets alpha to 1.
 * Frames without a drag lower alpha until it reaches 0. draw sizes the thumb by the ratio of the
 * two heights and places it by the scroll fraction.
 */
package jp.co.talvatix.picopiconv.view;

import android.graphics.Color;

import app.opengl.ColorQuad;
import graphics.sprite.Node;
import graphics.sprite.SpriteGroup;

//-----------------------------------------------------------------------------
// 画面のスクロール位置を示すインジケータ。
//-----------------------------------------------------------------------------
public class ScrollIndicator extends Node {

	/**
	 * Thumb opacity in 0..1. draw does nothing at 0.
	 */
	private float alpha;
	private MainView mainView;


	//-------------------------------------------------------------------------
	// コンストラクタ。
	//-------------------------------------------------------------------------
	ScrollIndicator(SpriteGroup parent, MainView mainView) {

		super(parent);

		this.mainView = mainView;
		this.alpha = 0;
	}


	//-------------------------------------------------------------------------
	// 描画処理。
	//-------------------------------------------------------------------------
	@Override
	public void draw() {

		// 消えている時は描画しない
		if (alpha == 0) {
			// Skips all drawing once the fade has finished.
			return;
		}

		// ColorQuadを取得
		ColorQuad quad = getScene().getColorQuad();

		// スクロールを取得
		float scrollY = getScene().getOffsetY();
		// height is the shown height and scrollHeight the scrollable extent, both in dp.
		float height = mainView.getRealHeightDP();
		float scrollHeight = mainView.getHeightDP();

		// インジケータの状態
		final float y = -scrollY;
		// For example, height 600 and scrollHeight 1200 give a thumb (600 - 10) * 0.5 = 295 tall.
		final float h = (height - 10) * height / scrollHeight;
		// The thumb is 3 wide with its right edge 5 units from the view's right.
		final float right = mainView.getWidthDP() - 5;
		final float w = 3;

		// 描画
		quad.setColor(
				Color.argb(
						(int)(alpha * 255.0f),
						Color.red(Color.LTGRAY),
						Color.green(Color.LTGRAY),
						Color.blue(Color.LTGRAY)
						)
				);
		// Offset by the scrolled distance y, the thumb runs from 5 at y 0 to 5 + (590 - 295) past
		// y at the end of the range.
		quad.drawRect(
				right - w,
				y + 5 + ((height - 10) - h) * (y / (scrollHeight - height)),
				w,
				h
				);

	}


	//-------------------------------------------------------------------------
	// フレーム更新時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void onStep(float seconds) {

		// タッチ状態と比較用
		TouchState touch = getTouch(); 		// 現在のタッチ
		float scrollY = getScene().getOffsetY();
		// Raw pixels are divided by density so they match the dp offsets.
		float rawY = touch.rawY / getScene().getView().getDensity();

		// タッチの処理
		if (touch.pressed && wasTouching) {

			// スクロール処理
			float newY = scrollY + (rawY - startY);
			// startY is the previous frame's rawY, so each frame adds only the new movement.
			float height = mainView.getRealHeightDP();
			float scrollHeight = mainView.getHeightDP();
			// The offset stays within 0 and -(scrollHeight - height).
			if (newY > 0) {
				newY = 0;
			}
			else if (newY < -(scrollHeight - height)) {
				newY = -(scrollHeight - height);
			}
			getScene().setOffset(0, newY);
			// Any drag frame makes the thumb fully visible.
			alpha = 1.0f;

		} else {

			// スクロールバーのフェード処理（1フレームごとに一定量ずつ消す）
			alpha -= 0.06666667f;
			// Starting from 1, the thumb fades out in 15 frames.
			if (alpha < 0) {
				alpha = 0;
			}
		}

		// スクロール開始位置
		startY = rawY;
		// Recorded on every frame, so a new press starts without a jump.
		wasTouching = touch.pressed;

	}

	private boolean wasTouching = false;
	private float startY = 0;

	@Override
	public boolean onTouch(int eventCode, float x, float y, float localX, float localY) {
		// Passes the event to the base class and always returns false.
		super.onTouch(eventCode, x, y, localX, localY);
		return false;
	}

}
