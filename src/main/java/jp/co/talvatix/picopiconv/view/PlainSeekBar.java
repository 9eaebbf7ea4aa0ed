/*
 * Shows a position fraction in 0..1 as a marker on a three-piece bar spanning the node's full
 * width. Each pressed frame sets the fraction from the touch x. setFraction lets the owner set it,
 * also clamped. The load fill is drawn with zero width. remove deletes the five textures.
 */
package jp.co.talvatix.picopiconv.view;

import android.content.Context;

import app.opengl.Texture;
import app.opengl.TexturedQuad;
import graphics.sprite.Node;
import graphics.sprite.SpriteGroup;
import jp.co.talvatix.picopiconv.R;

//-----------------------------------------------------------------------------
// シンプルな進捗バー。
//-----------------------------------------------------------------------------
public class PlainSeekBar extends Node {

	// オブジェクト
	private Texture leftCap;
	private Texture rightCap;
	private Texture bodyImage;
	private Texture loadImage;
	private Texture pointImage;

	/**
	 * Kept in 0..1 by both onStep and setFraction.
	 */
	private float fraction;				// 位置（0.0～1.0）のフロート型


	//-------------------------------------------------------------------------
	// コンストラクタ。
	//-------------------------------------------------------------------------
	PlainSeekBar(SpriteGroup parent, Context context) {

		super(parent);

		// データを初期化
		fraction = 0;

		// 画像を読み込み
		leftCap = new Texture(context, R.drawable.seek_base_l);
		rightCap = new Texture(context, R.drawable.seek_base_r);
		bodyImage = new Texture(context, R.drawable.seek_base_c);
		loadImage = new Texture(context, R.drawable.seek_load);
		pointImage = new Texture(context, R.drawable.seek_point);
	}


	//-------------------------------------------------------------------------
	// 描画処理。
	//-------------------------------------------------------------------------
	@Override
	public void draw() {

		// Quadを取得
		TexturedQuad quad = getScene().getRenderer();

		// サイズ
		final float h = 24;

		// 全体のサイズ
		float sw = getWidth();
		// sw equals the width, so tlx is 0 and the bar starts at the node's x.
		float tlx = (getWidth() - sw) / 2;

		// 読み込みバーを描画（幅0）
		quad.drawScaled(loadImage, getX() + tlx, getY(), 0, h);

		// ベースを描画
		quad.drawScaled(leftCap, getX() + tlx, getY(), h, h);
		// The right cap's left edge is 24 units from the bar's end.
		quad.drawScaled(rightCap, getX() + tlx + sw - h, getY(), h, h);
		// The body fills the space between the caps, sw - 48.
		quad.drawScaled(bodyImage, getX() + tlx + h, getY(), sw - h * 2, h);

		// ポイントを描画
		quad.drawScaled(pointImage, getX() + tlx + sw * fraction - h / 2, getY(), h, h);
	}


	//-------------------------------------------------------------------------
	// フレーム更新時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void onStep(float seconds) {

		// 状態を取得
		TouchState touch = getTouch();
		// For example, width 400 and localX 100 gives 0.25.
		if (touch.pressed) {

			// 全体のサイズ
			float sw = getWidth();
			float tlx = (getWidth() - sw) / 2;

			// タッチされた位置を計算
			float point = (touch.localX - tlx) / sw;

			// ポイントを記録
			if (point < 0.0f) {
				// Touches past either end clamp to 0 or 1.
				point = 0;
			} else if (point > 1.0f) {
				point = 1;
			}

			// Written only while pressed, so the last touched position stays after release.
			fraction = point;
		}
	}


	//-------------------------------------------------------------------------
	// サイズ変更時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	protected void onResize() { }


	//-------------------------------------------------------------------------
	// シークバーの位置を設定する。
	//-------------------------------------------------------------------------
	public void setFraction(float value) {

		fraction = value;

		// 範囲外の場合は端に合わせる
		if (fraction > 1.0f) {
			// For example, 1.4 becomes 1 and -0.2 becomes 0.
			fraction = 1.0f;
		} else if (fraction < 0.0f) {
			fraction = 0.0f;
		}
	}

	public float getFraction() {
		return fraction;
	}


	//-------------------------------------------------------------------------
	// この要素が不要になる時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void remove() {

		// 画像を解放
		if (leftCap != null) {
			// Each texture is null-checked and nulled, so a repeated remove deletes nothing twice.
			leftCap.deleteTexture();
			leftCap = null;
		}

		if (rightCap != null) {
			rightCap.deleteTexture();
			rightCap = null;
		}

		if (bodyImage != null) {
			bodyImage.deleteTexture();
			bodyImage = null;
		}

		if (loadImage != null) {
			loadImage.deleteTexture();
			loadImage = null;
		}

		if (pointImage != null) {
			pointImage.deleteTexture();
			pointImage = null;
		}

		// Base removal runs after the textures are freed.
		super.remove();
	}
}
