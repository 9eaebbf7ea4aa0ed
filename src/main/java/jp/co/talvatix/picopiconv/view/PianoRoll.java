/*
 * Renders a scrollable piano roll. Each note has a row colored by key, topNote sets the fractional
 * top row, and the horizontal axis shows a 3-time-unit window centered on offsetX = scrollX -
 * scrollBase. Notes from the Synthesizer in that window become blue bars whose opacity follows
 * volume. A roll image with C labels repeats each octave at the left, and time ticks with labels
 * and a red center line are drawn over it. onStep turns vertical drags into topNote changes.
 * Horizontal drags that began right of the roll image change scrollX, and while they last,
 * scrolling makes setScrollX ignore the owner. onResize must run before draw, since it builds the
 * label arrays draw indexes.
 */
package jp.co.talvatix.picopiconv.view;

import android.content.Context;
import android.graphics.Color;

import app.opengl.ColorQuad;
import app.opengl.Texture;
import app.opengl.TexturedQuad;
import graphics.sprite.Node;
import graphics.sprite.SpriteGroup;
import graphics.sprite.TextSprite;
import jp.co.talvatix.picopiconv.MediaUtils;
import jp.co.talvatix.picopiconv.R;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

//-----------------------------------------------------------------------------
// ピアノロールを表示する。
//-----------------------------------------------------------------------------
public class PianoRoll extends Node {

	// 参照先オブジェクト
	private Synthesizer noteData;		// 音符データ

	// オブジェクト
	private TextSprite[] bottomLabels;	// 下部テキスト
	/**
	 * Both arrays hold 10 sprites, created in the scene group by onResize and placed in draw.
	 */
	private TextSprite[] noteLabels;	// 右側テキスト

	private Texture rollImage;		// ロール画像

	// ユーザビリティの状態
	private float topNote = 0;			// 表示する最上位の音
	/**
	 * A fractional top row: (int)topNote + 1 is the top note drawn and the fraction shifts the
	 * rows. The constructor sets -1, which onResize treats as unset and replaces.
	 */
	private float scrollX;				// 時間スクロール位置
	/**
	 * Subtracted from scrollX to give the drawn time offset, floored at 0.
	 */
	private float scrollBase;			// 時間スクロール位置（ベース）
	/**
	 * Row height. It starts at 7, and onResize raises it when the view holds at least 88 rows.
	 */
	private float keyWidth;				// 鍵の幅

	/**
	 * True while a horizontal drag is moving scrollX.
	 */
	private boolean scrolling;			// スクロール中？


	//-------------------------------------------------------------------------
	// コンストラクタ。
	//-------------------------------------------------------------------------
	PianoRoll(SpriteGroup parent, Context context) {

		super(parent);

		// 変数を初期化
		topNote = -1;
		scrollX = 0;
		scrollBase = 0;
		scrolling = false;
		keyWidth = 7;

		// 画像を読み込み
		rollImage = new Texture(context, R.drawable.piano_roll);
	}


	//-------------------------------------------------------------------------
	// 現在のスクロール位置を指定値にクランプする。
	//-------------------------------------------------------------------------
	private void clampTopNote() {

		// count is the number of whole rows that fit. For example, height 350 with keyWidth 7
		// gives 50.
		float count = (int)getHeight() / keyWidth; // 表示鍵盤数

		// 上限値
		if (topNote > 108) {
			// Upper limit 108.
			topNote = 108;
		}

		// 下限値
		if (topNote < 21 + count - 1) {
			// The lower limit keeps the bottom row at note 21 or above; with count 50 it is 70.
			// Because it is checked after the cap, it wins when the view holds more rows than the
			// range allows.
			topNote = 21 + count - 1;
		}
	}


	//-------------------------------------------------------------------------
	// 描画処理。
	//-------------------------------------------------------------------------
	@Override
	public void draw() {

		// 現在の描画サイズ
		float width = getWidth();
		float height = getHeight();

		// 表示鍵盤数を計算
		int count = (int)(height / keyWidth + 1); // 表示する音階の数
		// For example, topNote 70.25 gives frac 0.75 and top 71, so note 71's row starts 0.75 row
		// above the node.
		float frac = 1.0f - (topNote - (int)topNote); // 最上位音のスクロール位置の小数点以下の部分

		// 鍵のパターン
		int[] pattern = {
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
				Color.WHITE
		};

		// スクロール位置を取得
		float offsetX = scrollX - scrollBase;
		// Times before zero are not shown.
		if (offsetX < 0) {
			offsetX = 0;
		}

		// ColorQuadを取得
		TexturedQuad texQuad = getScene().getRenderer();
		ColorQuad quad = getScene().getColorQuad();

		// 一番高い鍵盤を計算
		int top = (int)(topNote + 1); // 最上位音

		// 表示する音階に対応した背景を描画
		for (int i = 0; i < count + 1; i++) {

			// 幅を計算
			float offsetY = (keyWidth * i - keyWidth * frac); // ペリオドのY座標

			// 背景を描画
			quad.setColor(pattern[(top - i) % 12]);
			// Rows are colored by note mod 12, so notes that are multiples of 12 use pattern[0].
			quad.drawRect(
					getX(), getY() + offsetY,
					width, keyWidth);

			// ペリオドの線を描画
			quad.setColor(Color.BLACK);
			quad.drawRect(
					getX(), getY() + offsetY,
					width, 1);
		}

		// 下部のスクロールバーの終端のペリオド線を描画
		float offsetY = keyWidth * (count + 1) - keyWidth * frac; // ペリオドのY座標
		// Closes the last row drawn.
		quad.drawRect(
				getX(), getY() + offsetY,
				width, 1);

		// Only notes inside the 3-unit window, offsetX plus or minus 1.5, are fetched.
		if (noteData != null) {

			// 範囲内の音符を描画
			for (Synthesizer.NoteEvent note :
					noteData.getNotesInRange(
						offsetX - 1.5f,
						offsetX + 1.5f
					)) {

				// Notes outside the visible rows, top - count to top, are skipped.
				if (note.note > top || note.note < top - count) {
					continue;
				}

				// 色の濃さを計算
				float alpha = 1.0f - (float)Math.log10(note.volume) * 20.0f / -40.0f;

				// alpha works out to 1 + 0.5 * log10(volume): volume 1 gives 1, 0.1 gives 0.5 and
				// 0.01 gives 0. Anything below zero becomes 0.1.
				if (alpha > 1) {
					alpha = 1.0f;
				} else if (alpha < 0) {
					alpha = 0.1f;
				}

				// X座標を計算
				float nx = note.start;
				// nw first holds the end time, then is converted in place to a screen x.
				float nw = nx + note.length;

				final float centerX = width / 2; // 中心のX座標
				// Time maps to x as (t - offsetX) / 3 * width + width / 2. With width 600 and
				// offsetX 10, a note at 10.5 starts at 400.
				nx =  (nx - offsetX) / 3 * width + centerX; // 開始位置
				nw = (nw - offsetX) / 3 * width + centerX; // 終了位置

				// クランプ処理
				if (nx < 0) {
					// Notes are clipped to the node's horizontal bounds.
					nx = 0;
				}
				if (nw > width) {
					nw = width;
				}
				if (nw < 0) {
					nw = 0;
				}

				// Y座標を計算
				float ny = (top - note.note) * keyWidth - keyWidth * frac + (keyWidth - 1) * 0.3f / 2 + 1; // ノートのY座標
				// The bar fills the middle 70% of the row below its 1-unit line. nh is the bar's
				// bottom coordinate, not its height.
				float nh = ny + (keyWidth - 1) * 0.7f; 	// ノートの高さ

				// 色を設定
				quad.setColor(Color.argb((int)(alpha * 255.0f), 0, 0, 255));

				// 音程の棒を表示
				quad.drawRect(getX() + nx, getY() + ny, nw - nx, nh - ny);
			}
		}

		// ロール画像の大きさを計算
		float octaveHeight = keyWidth * 12; // ロール画像の幅
		// One octave (12 rows) tall, with its width kept to the image's aspect ratio.
		float rollWidth = octaveHeight * rollImage.getWidth() / rollImage.getHeight();

		// Cラベルのインデックス
		int labelIndex = 0;

		// C音の位置にロール画像を描画
		for (int x = 0; x < count + 12; x++) {

			// Cの音に到達したか？
			if ((top - x) % 12 != 0) {
				// Rows run over count + 12 so a C just below the view still gets its image. Only
				// rows whose note is a multiple of 12 pass.
				continue;
			}

			// 表示Y座標を計算
			float lly = (keyWidth * (x + 1) - keyWidth * frac); // ロール画像の下端のY座標

			// ロール画像を描画
			texQuad.drawScaled(
					rollImage,
					getX(), getY() + lly - octaveHeight,
					rollWidth, octaveHeight);

			// Only the first 10 C rows get a label; later ones still get the image.
			if (labelIndex < 10) {

				// 表示範囲内か？
				if (10 < lly && lly < height) {

					// Labels show only when the image's bottom lies between 10 and the node
					// height.
					float labelY = getY() + lly - 2; // 座標調整

					// テキストの位置を設定
					noteLabels[labelIndex].setPositionAdjusted(
						getX() + rollWidth - 20.f,
						labelY
					);

					// Cが何個目かを計算
					int cnum = (top - x) / 12 - 1;

					// テキストを設定
					noteLabels[labelIndex].setText("C" + Integer.toString(cnum));
					// cnum is note / 12 - 1, so note 60 is labeled C4.
					noteLabels[labelIndex].setVisible(true);
				} else {
					noteLabels[labelIndex].setVisible(false);
				}
			}

			labelIndex++;
		}

		// 残りのラベルを非表示
		while (labelIndex < 10) {
			// Leftover sprites from earlier frames are hidden.
			noteLabels[labelIndex].setVisible(false);
			labelIndex++;
		}

		// 時間のティックを描画
		int tickCount = 0; // 時間のラベルのインデックス
		quad.setColor(Color.BLACK);
		// One tick per whole time unit across the window.
		for (int i = (int)(offsetX - 1.5f); i <= offsetX + 1.5f; i++) {

			// tickを描画する場所を計算
			float tickX = (i - offsetX) / 3 * width + width / 2;

			// 時間Tickを描画する
			if (tickX > rollWidth) {
				// Ticks over the roll image are skipped. Labels appear only for non-negative times
				// at least 30 units from the right edge.
				quad.drawRect(getX() + tickX, getY(), 1, height);

				if (tickCount < 10) {
					if (i >= 0 && tickX <= width - 30) {
						bottomLabels[tickCount].setPosition(getX() + tickX + 2, getY() + 2);
						bottomLabels[tickCount].setText(MediaUtils.formatDuration(i));
						bottomLabels[tickCount].setVisible(true);
					} else {
						bottomLabels[tickCount].setVisible(false);
					}
				}

				// Counts drawn ticks, which index the label sprites.
				tickCount++;
			}
		}

		while (tickCount < 10) {
			bottomLabels[tickCount].setVisible(false);
			tickCount++;
		}

		// センターライン
		quad.setColor(Color.RED);
		// The center line marks offsetX.
		quad.drawRect(getX() + width / 2, getY(), 1, height);

		// 画像の上部をクリア
		quad.setColor(Color.WHITE);
		// Rows and roll images can spill past the node. White bands above and below cover them.
		quad.drawRect(
				getX(),
				getY() - octaveHeight,
				width,
				octaveHeight
				);

		// 画像の下部をクリア
		quad.setColor(Color.WHITE);
		quad.drawRect(
				getX(),
				getY() + height + 1,
				width,
				octaveHeight + 10
				);
	}


	//-------------------------------------------------------------------------
	// フレーム更新時に呼ばれる。
	//-------------------------------------------------------------------------
	private boolean wasTouching = false;
	/**
	 * The previous frame's touch position, written on every step, pressed or not.
	 */
	private float lastX = 0;
	private float lastY = 0;
	/**
	 * Set on the first pressed frame and used to decide whether a drag scrolls time.
	 */
	private float startX = 0; // タッチ開始時のX座標

	@Override
	public void onStep(float seconds) {

		// タッチの状態を取得
		TouchState touch = getTouch();

		if (touch.pressed) {

			// The first pressed frame only records startX; movement starts on the next frame.
			if (wasTouching) {

				// 移動分を計算
				float dx = touch.localX - lastX;
				// Dragging down by 14 with keyWidth 7 raises topNote by 2.
				float dy = touch.localY - lastY;

				// 縦方向の移動量でノート位置を更新
				topNote += dy / keyWidth;

				// Clamped on every drag frame.
				clampTopNote();

				// 移動を判定する
				if (dx != 0) {

					// 鍵盤の幅とロールの幅を計算
					float sw = 12 * keyWidth;
					// Same width as the roll image in draw.
					float sw2 = rollImage.getWidth() * sw / rollImage.getHeight();

					// ロール画像より右側でタッチを開始した場合の処理
					if (startX >= sw2) {

						// スクロール状態
						scrolling = true;

						// スクロール量をタッチ位置と合わせる
						float width = getWidth();

						// スクロール位置を計算
						scrollX += (3.0f / width) * -dx;
						// A full-width drag moves 3 time units, and dragging left moves forward in
						// time. With width 600, dx -100 adds 0.5.
						if (scrollX < 0) {  // スクロールがマイナスにならないようにする
							scrollX = 0;
						}
					}
				}


			} else {
				// Where this press began.
				startX = touch.localX;
			}

		} else {
			// Releasing re-enables setScrollX.
			scrolling = false;
		}


		// 前回の状態を記録
		wasTouching = touch.pressed;
		// Recorded after the checks so the next frame computes its delta from this one.
		lastX = touch.localX;
		lastY = touch.localY;
	}


	//-------------------------------------------------------------------------
	// サイズ変更時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	protected void onResize() {

		// 前のワークを削除
		if (bottomLabels != null) {
			// onResize can run more than once, so the old sprites are removed before the new ones
			// are built.
			for (TextSprite label : bottomLabels) {
				label.remove();
			}
			bottomLabels = null;
		}

		if (noteLabels != null) {
			for (TextSprite label : noteLabels) {
				label.remove();
			}
			noteLabels = null;
		}

		// テキストを生成
		bottomLabels = new TextSprite[10];
		for (int i = 0; i < 10; i++) {
			// The sprites start hidden; draw shows them as needed.
			bottomLabels[i] = new TextSprite(getScene().getGroup(), 10, 10);
			bottomLabels[i].setColor(Color.BLACK);
			bottomLabels[i].setVisible(false);
		}

		noteLabels = new TextSprite[10];
		for (int i = 0; i < 10; i++) {
			noteLabels[i] = new TextSprite(getScene().getGroup(), 10, 10);
			noteLabels[i].setColor(Color.BLACK);
			noteLabels[i].setVisible(false);
		}

		// 表示可能領域を計算
		float height = getHeight();
		// Uses the current keyWidth, so the default topNote below is based on the width from
		// before the adjustment.
		int count = (int)(height / keyWidth + 1); 	// 表示することができる鍵数

		// トップ音のデフォルト値を設定
		if (topNote < 0) {
			// Only replaces the constructor's -1. For example, count 51 gives 94.5.
			topNote = 69 + (count / 2.0f); 	// いい感じな高さに調整
		}

		// 鍵幅の調整
		if (count >= 88) {				// 88鍵以上を表示できる場合
			// For example, height 700 with width 7 gives count 101, so keyWidth becomes 700 / 88.
			keyWidth = height / 88;		// 88鍵がちょうど収まる幅にする
		}

		// 変数のクランプ
		clampTopNote();
	}


	//-------------------------------------------------------------------------
	// データを破棄する。
	//-------------------------------------------------------------------------
	@Override
	public void remove() {

		// 画像を解放
		rollImage.deleteTexture();
		// Array entries are null-checked one by one before removal.
		rollImage = null;

		// Labelを削除
		if (bottomLabels != null) {
			for (int i = 0; i < 10; i++) {
				if (bottomLabels[i] != null)
					bottomLabels[i].remove();
			}
		}

		if (noteLabels != null) {
			for (int i = 0; i < 10; i++) {
				if (noteLabels[i] != null)
					noteLabels[i].remove();
			}
		}

		// Base removal runs last.
		super.remove();
	}


	public void setNoteData(Synthesizer value) {
		noteData = value;
	}

	public void setScrollX(float value) {
		// Ignored during a drag so the owner's updates do not override the user's scrolling.
		if (!scrolling){
			scrollX = value;
		}
	}

	public void setScrollBase(float value) {
		scrollBase = value;
	}

	/**
	 * Not clamped here; the next drag frame or onResize clamps it.
	 */
	public void setTopNote(float value) {
		topNote = value;
	}

	public float getScrollX() {
		return scrollX;
	}

	public float getTopNote() {
		return topNote;
	}

	/**
	 * True only between a horizontal drag that began right of the roll image and the release.
	 */
	public boolean isScrolling() {
		return scrolling;
	}

}
