/*
 * Draws a horizontal seek bar made of a loaded-portion fill, a three-piece base and a position
 * marker, with two text labels that show the current value and the maximum as formatted durations.
 * The owner pushes playback state in through setValues. Each onStep turns a press into touchValue
 * and the dragging flag, which the owner reads back through getTouchValue and isDragging, and
 * rewrites the value label only when the value has changed. draw and onStep use the same track
 * geometry: the node width minus 180 units, centered. The labels are created in the parent group,
 * so onResize places them by absolute position.
 */
package jp.co.talvatix.picopiconv.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.opengl.Texture;
import app.opengl.TexturedQuad;
import graphics.sprite.Node;
import graphics.sprite.SpriteGroup;
import graphics.sprite.TextSprite;
import jp.co.talvatix.picopiconv.MediaUtils;
import jp.co.talvatix.picopiconv.R;

//-----------------------------------------------------------------------------
// 現在の時間と、総時間を表示するシークバー。
//-----------------------------------------------------------------------------
public class LabeledSeekBar extends Node {

	// オブジェクト
	private Texture leftCap;				// 左のキャップ
	private Texture rightCap;				// 右のキャップ
	private Texture bodyImage;				// 中央部分
	private Texture loadImage;				// 読み込み画像
	private Texture pointImage;				// カーソル位置の画像

	private TextSprite valueLabel;			// 現在位置を表示するテキスト
	private TextSprite maxLabel;			// 長さを表示するテキスト

	private float value;					// 現在の位置
	/**
	 * Drawn as a fill whose width is loadedValue / maxValue of the track width.
	 */
	private float loadedValue;				// 読み込まれた値
	/**
	 * The last pressed position, scaled into 0..maxValue. Only a press writes it, so it keeps its
	 * value after release.
	 */
	private float touchValue;				// タッチされている値
	private float lastValue;				// 値キャッシュ
	private float maxValue;					// 最大値
	private float lastMaxValue;				// 最大値キャッシュ
	private boolean dragging;				// ドラック中？


	//-------------------------------------------------------------------------
	// コンストラクタ。
	//-------------------------------------------------------------------------
	LabeledSeekBar(SpriteGroup parent, Context context) {

		super(parent);

		// 変数を初期化
		value = 0;
		// The caches start at -1, which differs from the initial value 0 and maxValue 1. The first
		// onStep and the first setValues therefore each write their label.
		lastValue = -1;
		// Starting at 1 keeps draw's divisions by maxValue defined before setValues is first
		// called.
		maxValue = 1;
		lastMaxValue = -1;
		loadedValue = 0;
		touchValue = 0;
		dragging = false;

		// 画像を読み込み
		leftCap = new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_base_l));
		rightCap = new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_base_r));
		bodyImage = new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_base_c));
		loadImage = new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_load));
		pointImage = new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_point));

		// テキストオブジェクトを生成
		valueLabel = new TextSprite(parent, 15, 6);
		valueLabel.setColor(Color.BLACK);

		maxLabel = new TextSprite(parent, 15, 6);
		maxLabel.setColor(Color.BLACK);
		// Until setValues supplies a different maximum, maxLabel shows a zero duration. valueLabel
		// gets its text on the first onStep.
		maxLabel.setText(MediaUtils.formatDuration(0));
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
		float sw = getWidth() - h * 7.5f;
		// The track is the node width minus 7.5 bar heights (180), centered. For example, width
		// 500 gives sw 320 and tlx 90.
		float tlx = (getWidth() - sw) / 2;

		// 値を計算
		float point = value / maxValue;
		// Values past maxValue pin the marker to the right end of the track.
		if (point > 1.0f) {
			point = 1;
		}

		{
			// The load fill is drawn first so the caps and body draw over it. With sw 320 and half
			// loaded, it is 160 wide.
			float s = loadedValue / maxValue;
			quad.drawScaled(loadImage, getX() + tlx, getY(), sw * s, h);
		}

		// ベースを描画
		quad.drawScaled(leftCap, getX() + tlx, getY(), h, h);
		quad.drawScaled(rightCap, getX() + tlx + sw - h, getY(), h, h);
		// The body spans the gap between the two 24-wide caps, sw - 48.
		quad.drawScaled(bodyImage, getX() + tlx + h, getY(), sw - h * 2, h);

		// ポイントを描画
		quad.drawScaled(pointImage, getX() + tlx + sw * point - h / 2, getY(), h, h);
	}



	//-------------------------------------------------------------------------
	// シークバー（データ）の値を設定する。
	//-------------------------------------------------------------------------
	void setValues(float value, float maxValue, float loadedValue) {

		// Values are stored as given; draw does the range handling.
		this.value = value;
		this.maxValue = maxValue;
		this.loadedValue = loadedValue;

		// 最大値が変更された
		if (lastMaxValue != this.maxValue) {
			// The text is rebuilt only when the maximum differs from the one last written, so
			// repeated calls with an unchanged maximum cost no text update.
			maxLabel.setText(MediaUtils.formatDuration(this.maxValue));
			lastMaxValue = this.maxValue;
		}
	}


	//-------------------------------------------------------------------------
	// フレーム更新時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void onStep(float seconds) {

		// 入力状態を取得
		TouchState touch = getTouch();
		if (touch.pressed) {

			// サイズ
			final float h = 24;

			// 全体のサイズ
			float sw = getWidth() - h * 7.5f;
			// Same geometry as draw, so a touch maps onto the visible track.
			float tlx = (getWidth() - sw) / 2;

			// 押された位置を計算
			float point = (touch.localX - tlx) / sw;
			// With width 500 and localX 250, point is (250 - 90) / 320 = 0.5. Touches left or
			// right of the track clamp to 0 or 1.
			if (point < 0.0f) {
				point = 0;
			} else if (point > 1.0f) {
				point = 1;
			}

			// The clamped fraction is scaled back into value units, e.g. 0.5 with maxValue 200
			// gives 100.
			touchValue = point * maxValue;
			dragging = true;
		} else {
			// dragging is true only on frames where a press is seen, so release clears it on the
			// next step.
			dragging = false;
		}

		// 値を更新した？
		if (lastValue != value) {
			// The label is formatted once per changed value, not on every frame.
			valueLabel.setText(MediaUtils.formatDuration(value));
			lastValue = value;
		}
	}


	//-------------------------------------------------------------------------
	// サイズ変更時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	protected void onResize() {

		// テキストの位置を設定
		final float h = 24;

		// d is 16, so both labels sit 16 units below the node top. maxLabel is placed 37.5 units
		// in from the right edge.
		final float d = h / 2 + 4;

		valueLabel.setPositionAdjusted(getX(), getY() + d);
		maxLabel.setPositionAdjusted(getX() + getWidth() - h * 1.5625f, getY() + d);
	}


	//-------------------------------------------------------------------------
	// 破棄時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void remove() {

		// 画像を削除
		if (leftCap != null) {
			// Each texture is null-checked and then nulled, so a second remove does not delete it
			// again.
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

		// The base removal runs after the textures are freed.
		super.remove();
	}


	/**
	 * Meaningful together with isDragging. After release it still holds the last pressed position.
	 */
	float getTouchValue() {
		return touchValue;
	}

	boolean isDragging() {
		return dragging;
	}
}
