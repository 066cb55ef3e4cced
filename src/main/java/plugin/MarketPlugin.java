/*
 * Adds a chat plugin that answers any message whose parsed query contains "market" with a
 * MarketIndex card. The classifier builds the card, gives it the chat view and adds it to the
 * conversation; the card sizes its rect in layout and paints its heading, an optional demo chart
 * and a source caption inside that rect in draw.
 */
package plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syrodex.language.QuestionParser;
import com.syrodex.math.Node;
import com.syrodex.ui.IClassifier;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IText;
import com.syrodex.ui.Imager;
import com.syrodex.ui.Setting;
import com.syrodex.view.ChatView;

import java.util.List;

public class MarketPlugin {

    /**
     * Each call returns a new Classifier with its own QuestionParser.
     */
    public static IClassifier getClassifier()
    {
        return new Classifier();
    }

    static class Classifier implements IClassifier {

        QuestionParser parser = new QuestionParser();

        @Override
        public boolean handle(String input, IDrawable oldAnswer, ChatView chatview) throws Exception {

            // Matches on the parser's token list rather than the raw text; on a match the card is
            // added and true is returned, otherwise nothing changes and false is returned.
            List<String> query = parser.parse(input, null);
            if (query.contains("market")) {
                MarketIndex d = new MarketIndex();
                d.setContent(chatview, chatview.getAvatar(), input.toUpperCase(), null, null);
                chatview.addMessage(d);
                return true;
            }
            return false;
        }
    }

    static class MarketIndex implements IDrawable {

        ChatView parent;
        Bitmap avatar;
        RectF rect = new RectF();
        String text;
        Bitmap world;
        float chartHeight = 0;
        Imager imager;

        public MarketIndex()
        {

        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String getText() { return text; }

        @Override
        public RectF getRect() { return rect; }

        public Node getModel() { return null; }

        @Override
        public IText getEditable() { return null; }

        @Override
        public boolean canDelete() { return true; }

        @Override
        public boolean canBookMark() { return true; }

        @Override
        public boolean isQuestion() { return  false; }

        /**
         * The imager is taken from parent rather than from the argument, so parent must be
         * non-null; layout and draw read avatar and imager, so this must run first.
         */
        public void setContent(ChatView parent, Bitmap avatar, String text, Imager imager, Node model)
        {
            this.parent = parent;
            this.avatar = avatar;
            this.text = text;
            this.imager = parent.getImager();
        }

        @Override
        public void layout(Paint paint, float x, float y, float w, float h) {

            // Chart width is 87% of w and its height half that; with text size 30 and w 1000,
            // padding is 15 and 10, width 15+870+15 = 900 and height 10+30+435+40 = 515. The rect
            // starts the avatar's height to the right of x.
            float th = paint.getTextSize();
            float px = th / 2;
            float py = th / 3;
            float bw = w * 0.87f;
            chartHeight = bw * 0.5f;
            rect.left = x + avatar.getHeight();
            rect.top = y;
            rect.right = rect.left + px + bw + px;
            rect.bottom = rect.top + py + th + chartHeight + 0 + py + py + py + py;
        }

        @Override
        public void draw(Canvas canvas, Paint paint, boolean selected) {

            // Reads only rect, so layout must have run; text size and alignment are restored at
            // the end, while the colour and typeface set here are left on the paint.
            float th = paint.getTextSize();
            float px = th / 2;
            float py = th / 3;
            float lineWidth = px / 8;
            float x = rect.left;
            float y = rect.top;
            float w = rect.width();
            float h = rect.height();

            float ty = y+py+th;

            // text
            paint.setColor(0xFF999999);
            paint.setTypeface(Setting.getNormalFont());
            canvas.drawText(text, x+px, ty, paint);

            // graph
            if (Setting.isDemo(parent.getContext())) {
                // Save, translate and restore let the demo drawing use coordinates relative to the
                // card's top-left corner.
                canvas.save();
                canvas.translate(x, y);
                imager.drawDemo((int) w, (int) h, canvas, 2 * th, lineWidth);
                canvas.restore();
            }

            // source
            paint.setColor(0xFFCCCCCC);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(0.8f * th);
            canvas.drawText("source Yahoo Finance", x+w-px, y+h-py, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(th);
        }

        @Override
        public void touch(Paint paint, float x, float y) {
            // A touch only asks the chat view to redraw.
            parent.invalidate();
        }
    }
}
