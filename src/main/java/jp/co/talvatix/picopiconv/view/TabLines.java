/*
 * Keeps a list of horizontal spans added by addLine and draws each one every frame as a stretched
 * line image, 2 units tall, from startX to endX at lineY. Coordinates are used exactly as passed,
 * without adding the node's position. Spans build up with each call, and nothing shown clears
 * them.
 */
package jp.co.talvatix.picopiconv.view;

import java.util.ArrayList;

import app.opengl.Texture;
import app.opengl.TexturedQuad;
import graphics.sprite.Node;
import graphics.sprite.SpriteGroup;
import jp.co.talvatix.picopiconv.R;

//-----------------------------------------------------------------------------
// タブを押したときの表示に使う線。
//-----------------------------------------------------------------------------
public class TabLines extends Node {

	// オブジェクト
	private Texture lineImage;

	/**
	 * Spans are kept in the order they were added, which is also the draw order.
	 */
	ArrayList<LineSpan> lines;


	//-------------------------------------------------------------------------
	// コンストラクタ。
	//-------------------------------------------------------------------------
	TabLines(SpriteGroup parent) {

		super(parent);

		// 画像を読み込み
		lineImage = new Texture(parent.getScene().getContext(), R.drawable.tab_line);

		// 配列生成
		lines = new ArrayList<LineSpan>();
	}


	//-------------------------------------------------------------------------
	// 描画処理。
	//-------------------------------------------------------------------------
	@Override
	public void draw() {

		// Quadを取得
		TexturedQuad quad = getScene().getRenderer();

		// Each span is drawn endX - startX wide.
		for (int i = 0; i < lines.size(); i++) {

			// スパンを取得
			LineSpan span = lines.get(i);

			// 描画
			quad.drawScaled(
					lineImage,
					span.startX,
					span.lineY,
					span.endX - span.startX,
					2);
		}
	}


	//-------------------------------------------------------------------------
	// ライン位置を追加する。
	//-------------------------------------------------------------------------
	public void addLine(float startx, float endx, float lineY) {

		// A new span on each call. Duplicate spans are kept and drawn again.
		LineSpan span = new LineSpan();
		span.startX = startx;
		span.endX = endx;
		span.lineY = lineY;

		lines.add(span);
	}

	/**
	 * Holds one line's horizontal extent and its y position.
	 */
	class LineSpan {
		float startX;
		float endX;
		float lineY;
	}


	//-------------------------------------------------------------------------
	// フレーム更新時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	public void onStep(float seconds) { }


	//-------------------------------------------------------------------------
	// サイズ変更時に呼ばれる。
	//-------------------------------------------------------------------------
	@Override
	protected void onResize() { }
}
