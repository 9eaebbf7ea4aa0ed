package jp.co.talvatix.picopiconv.view;

import android.graphics.Color;

import app.opengl.ColorQuad;
import graphics.sprite.Node;
import graphics.sprite.SpriteGroup;
import jp.co.talvatix.picopiconv.audio.AudioRecorder;

//-----------------------------------------------------------------------------
// 入力状態を表すレベルメーター。
//-----------------------------------------------------------------------------
public class LevelMeter extends Node {

	// 参照先オブジェクト
	private AudioRecorder recorder;


	//-------------------------------------------------------------------------
	// コンストラクタ。
	//-------------------------------------------------------------------------
	LevelMeter(SpriteGroup parent) {

		super(parent);
	}


	//-------------------------------------------------------------------------
	// 描画処理。
	//-------------------------------------------------------------------------
	@Override
	public void draw() {

		// ColorQuadを取得
		ColorQuad quad = getScene().getColorQuad();

		// 背景
		quad.setColor(Color.WHITE);
		quad.drawRect(getX(), getY(), getWidth(), getHeight());

		// 分割数
		final int count = 10;											// メーターの分割数
		int level = 0;
		if (recorder != null) {
			// getLevel is in dB, with -60 as the floor. Example: -18 dB gives (1 - 0.3)
			// * 10 + 0.5 = 7.5, so 7 segments light. Levels above 0 dB or below -60 dB give counts
			// outside 0..10; the loop simply lights all or none.
			level = (int)(((1.0f - (recorder.getLevel() / -60.0f)) * count) + 0.5f);		// 点灯数を計算
		}

		// メーター（下から上へ積み上げる）
		final float h = (getHeight() / count) - 2;
		for (int i = 0; i < count; i++) {
			if (i < level) {
				// Only the top three segments (index 7 and above) turn red.
				quad.setColor(i >= 7 ? Color.RED : Color.GREEN);
			} else {
				quad.setColor(Color.GRAY);
			}
			// Segment i is drawn upward from the bottom edge, with a 2-unit gap above each
			// segment.
			quad.drawRect(getX(), getY() + getHeight() - (h + 2) * (i + 1), getWidth(), h);
		}

	}


	//-------------------------------------------------------------------------
	// サイズ変更時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	protected void onResize() { }


	//-------------------------------------------------------------------------
	// フレーム更新時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void onStep(float seconds) { }


	/**
	 * Passing null leaves the meter at zero, with no segment lit.
	 */
	public void setRecorder(AudioRecorder value) {
		recorder = value;
	}
}
