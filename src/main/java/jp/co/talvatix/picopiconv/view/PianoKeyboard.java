/*
 * Draws a piano keyboard as 88 equal columns across the node, built from 9 repeated 12-column
 * octave blocks, each with a bar image along the bottom. When a ResonatorBank is set, every valid
 * note also gets a red marker while active and a thin blue meter scaled by its energy. The octave
 * blocks start 9 columns left of the node and run past its right side. The draw ends by painting
 * white from screen x 0 to the node and from the node's right edge to the view width, which hides
 * that overflow.
 */
package jp.co.talvatix.picopiconv.view;

import android.content.Context;
import android.graphics.Color;

import app.opengl.ColorQuad;
import app.opengl.Texture;
import app.opengl.TexturedQuad;
import graphics.sprite.Node;
import graphics.sprite.SpriteGroup;
import jp.co.talvatix.picopiconv.R;
import jp.co.talvatix.picopiconv.resonance.ResonatorBank;

//-----------------------------------------------------------------------------
// 画面左側のピアノの鍵盤を表示する。
//-----------------------------------------------------------------------------
public class PianoKeyboard extends Node {

	/**
	 * Drawn once per octave across the bottom, with its height scaled to keep the image's aspect
	 * ratio.
	 */
	private Texture barImage; // 鍵盤の金具の画像
	/**
	 * When null, only the keys, bars and separators are drawn.
	 */
	private ResonatorBank noteSource; // 参照先オブジェクト


	//-------------------------------------------------------------------------
	// コンストラクタ。
	//-------------------------------------------------------------------------
	PianoKeyboard(SpriteGroup parent, Context context) {

		super(parent);

		// 画像を読み込み
		barImage = new Texture(context, R.drawable.piano_bar);
	}


	//-------------------------------------------------------------------------
	// 描画処理。
	//-------------------------------------------------------------------------
	@Override
	public void draw() {

		// 鍵盤の範囲を取得
		float sceneWidth = getWidth();
		float sceneHeight = getHeight();
		// Every column has the same width whatever its color.
		float keyWidth = sceneWidth / 88; // 鍵盤の幅
		float octaveWidth = keyWidth * 12; // １オクターブの幅

		// Column colors for one octave. GRAY marks the black-key columns and is also what the loop
		// tests to classify a key.
		int[] keyPattern = {
				Color.WHITE,
				Color.GRAY,
				Color.WHITE,
				Color.GRAY,
				Color.WHITE,
				Color.WHITE,
				Color.GRAY,
				Color.WHITE,
				Color.GRAY,
				Color.WHITE,
				Color.GRAY,
				Color.WHITE };

		// ColorQuadを取得
		TexturedQuad texQuad = getScene().getRenderer();
		ColorQuad quad = getScene().getColorQuad();

		// One unit wider than an octave, so neighboring bars overlap by a unit.
		float barWidth = octaveWidth + 1;
		float barHeight = barImage.getHeight() * barWidth / barImage.getWidth();

		// 鍵盤を描画
		for (int octave = 0; octave < 9; octave++) {

			// 金具を描画
			float left = getX() + octave * octaveWidth - keyWidth * 9;
			// Blocks begin 9 columns left of the node. With note = octave * 12 + 12 + i, the
			// node's first column is octave 0, i 9, note 21, and its last column is octave 8, i 0,
			// note 108.
			texQuad.drawScaled(barImage, left, getY() + sceneHeight - barHeight, barWidth, barHeight);

			// 鍵盤を描画

			float keyTop = getY();

			// 黒鍵の幅を計算
			float blackWidth = barWidth / 7;

			// Running counts of black and white keys seen so far in this octave. They give each
			// key its slot for marker placement.
			int blackNum = 0;
			int whiteNum = 0;

			// 白鍵と黒鍵を描画
			for (int i = 0; i < 12; i++) {

				// 鍵盤上の位置を設定
				float x = left + i * keyWidth;
				// Keys fill the height above the bar.
				float h = sceneHeight - barHeight;

				// 鍵盤を描画
				quad.setColor(keyPattern[i]);

				// 白鍵・黒鍵の判定
				boolean isBlack = false;
				// The key type follows the color in keyPattern.
				if (keyPattern[i] == Color.GRAY) {
					blackNum++;
					isBlack = true;
				} else {
					whiteNum++;
					isBlack = false;
				}

				// 鍵盤を描画
				quad.drawRect(x, keyTop, keyWidth, h);

				// 押圧状態の描画
				if (noteSource != null) {

					// ノートの値を計算
					int note = octave * 12 + 12 + i;

					// ノートが有効？
					if (noteSource.isValidNote(note)) {

						// ノートON状態のランプ
						if (noteSource.isActive(note)) {

							// 位置を計算
							float rx;
							float ry;
							// Markers are keyWidth square, drawn from ry - h2.
							float w = keyWidth;
							float h2;

							quad.setColor(Color.RED);

							// 押鍵位置の計算
							if (isBlack) {
								// Black markers use slots blackWidth (barWidth / 7) apart on the
								// bar, skipping a slot after the second black key. For example,
								// the third black key (i 6) takes slot 4, giving rx = left -
								// keyWidth / 2 + 4 * blackWidth, with its top half a bar height
								// above the bottom.
								rx = left
										- keyWidth / 2
										+ (blackNum <= 2 ? blackNum
												: blackNum + 1) * blackWidth;
								ry = getY() + sceneHeight;
								h2 = barHeight * 0.5f;
							} else {
								// The seven white keys take seven equal slots across the bar, each
								// marker centered in its slot and topped 1.2 keyWidth above the
								// bottom.
								rx = left + blackWidth / 2 - keyWidth / 2 + (whiteNum - 1) * blackWidth;
								ry = getY() + sceneHeight - keyWidth;
								h2 = keyWidth * 0.2f;
							}

							// 矩形を描画
							quad.drawRect(rx, ry - h2, w, keyWidth);
						}

						// 鍵盤のエネルギーを計算
						float ratio = noteSource.getEnergy(note) / 0.005f;

						// Energy is scaled against 0.005 and capped at 1. For example, 0.0025
						// gives 0.5, and the meter fills the lower half of the key area.
						if (ratio > 1.0f) {
							ratio = 1.0f;
						}

						// 高さを計算
						float meterHeight = sceneHeight - barHeight;
						// y2 is the meter's top, so the meter grows upward from the bar's top
						// edge.
						float y2 = (1f - ratio) * meterHeight;
						float h2 = meterHeight - y2;

						// 矩形を描画
						quad.setColor(Color.BLUE);
						// A 1-unit line at the column's center.
						quad.drawRect(x + keyWidth * 0.5f, getY() + y2, 1, h2);
					}
				}
			}


			{
				float h = sceneHeight - barHeight;

				// EとFの境目を描画
				quad.setColor(Color.GRAY);
				// Columns 4 and 5 are both white in keyPattern, so a gray line marks their shared
				// edge. A second line marks the block's left edge.
				quad.drawRect(left + keyWidth * 5, keyTop, 1, h);

				// オクターブの始まりを描画
				quad.setColor(Color.GRAY);
				quad.drawRect(left, keyTop, 1, h);
			}
		}

		// 鍵盤の左側を塗りつぶす
		quad.setColor(Color.WHITE);
		// This and the fill on the right cover the octave blocks that extend past the node.
		quad.drawRect(0, getY(), getX(), sceneHeight);

		// 鍵盤の右側を塗りつぶす
		quad.drawRect(
				getX() + sceneWidth,
				getY(),
				getScene().getView().getWidthDP()
						- (getX() + sceneWidth),
				sceneHeight);
	}


	//-------------------------------------------------------------------------
	// サイズ変更時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	protected void onResize() {}


	//-------------------------------------------------------------------------
	// フレーム更新時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void onStep(float seconds) {}


	/**
	 * Passing null turns off the markers and meters on the next draw.
	 */
	public void setNoteSource(ResonatorBank value) {
		this.noteSource = value;
	}
}
