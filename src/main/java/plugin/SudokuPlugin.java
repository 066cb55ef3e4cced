/*
 * Runs a Sudoku game inside the chat view: a classifier spots the word "sudoku" in typed input and
 * adds a game message, which draws the board and takes taps. Sudoku generates a full solution by
 * randomised backtracking, copies it into the puzzle grid and blanks cells according to the chosen
 * level, while user entries live in a separate grid. SudokuGame calls layout before draw, and draw
 * and hitTest both derive the same geometry from rect and boardHeight. A background Timer counts
 * seconds and schedules redraws; it is cancelled when the puzzle is solved or the message leaves
 * the chat.
 */
package plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syrodex.language.QuestionParser;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.UMath;
import com.syrodex.ui.Animator;
import com.syrodex.ui.IClassifier;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.ILoadable;
import com.syrodex.ui.IText;
import com.syrodex.ui.Imager;
import com.syrodex.ui.Setting;
import com.syrodex.view.ChatView;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SudokuPlugin {
	/**
	 * Entry point for the host; each call returns a fresh classifier with its own parser.
	 */
	public static IClassifier getClassifier() {
		return new SudokuSubject();
	}
	
	/**
	 * Holds three parallel 9x9 grids indexed [row][column]: givens, user entries and the solution.
	 * A zero means an empty cell in every grid.
	 */
	static class Sudoku {
		public enum Level { 
			Cake, Easy, Moderate, Hard, Crazy
		}
		int[][] board = new int[9][9];	//the question, only digits in original puzzle
		int[][] userInput = new int[9][9];	//the input, might be wrong or right
		int[][] answer = new int[9][9];	//fully populated board
		
		/**
		 * Order matters: the solution is built first, the givens are copied from it, and holes are
		 * punched last, so the solution stays full while board loses cells.
		 */
		public int[][] create(Level level) {
			// nextCell fills an empty grid, so each game starts from a new one.
			answer = new int[9][9];
			nextCell(answer, 0, 0);
			for ( int i = 0; i < 9; i ++ ) {
				for ( int j = 0; j < 9; j ++ ) {
					board[i][j] = answer[i][j];
					userInput[i][j] = 0;
				}
			}
			// the level decides how many given numbers are kept
			switch(level) {
			// For example, Cake keeps 50 to 59 givens, so makeHoles is asked for 22 to 31 holes;
			// Crazy keeps 22 to 26.
			case Cake:
				makeHoles(board, 81 - rand(50,60));
				break;
			case Easy:
				makeHoles(board, 81 - rand(36,49));
				break;
			case Moderate:
				makeHoles(board, 81 - rand(32,35));
				break;
			case Hard:
				makeHoles(board, 81 - rand(28,31));
				break;
			case Crazy:
				makeHoles(board, 81 - rand(22,27));
				break;
			}
			return board;
		}
		/**
		 * Returns a value from a up to b-1, because Math.random() never reaches 1; rand(50,60)
		 * never yields 60.
		 */
		private int rand ( int a, int b ) {
			return (int)(Math.random() * (b-a)) + a ;
		}
		
		//how many times each number appears in the puzzle
		public int[] getCounter () {
			// Indexed by digit, so slot 0 stays unused and digits 1..9 map directly.
			int[] counter = new int[10];
			for ( int i = 0; i < 9; i ++ ) {
				for ( int j = 0; j < 9; j ++ ) {	
					int number = board[i][j];
					if ( number > 0 ) {
						counter[number] ++;
					} else {
						number = userInput[i][j];
						if ( number > 0 ) {
							// A user digit is checked only against the givens, so two clashing
							// user digits are both counted; isComplete catches that case
							// separately.
							if ( legalMove(board, i, j, number) ) {
								counter[number] ++;
							}
						}
					}
				}
			}
			return counter;
		}
		
		public boolean isComplete () {
			int[] counter = getCounter();
			for ( int i = 1; i <= 9; i ++ ) {
				// The puzzle is complete when every digit 1..9 is counted nine times, i.e. all 81
				// cells hold givens or user digits that do not clash with the givens.
				if ( counter[i] < 9 ) return false;
			}
			// Nor may any two user digits clash with each other.
			int[][] filled = new int[9][9];
			for ( int i = 0; i < 9; i ++ )
				for ( int j = 0; j < 9; j ++ )
					filled[i][j] = board[i][j] > 0 ? board[i][j] : userInput[i][j];
			for ( int i = 0; i < 9; i ++ ) {
				for ( int j = 0; j < 9; j ++ ) {
					int number = filled[i][j];
					// The cell is cleared before the check because legalMove also scans the cell
					// itself and would otherwise always find the digit there.
					filled[i][j] = 0;
					boolean legal = legalMove(filled, i, j, number);
					filled[i][j] = number;
					if ( !legal ) return false;
				}
			}
			return true;
		}
		
		//This is the recursive routine that fills in all the gaps	
		public boolean nextCell(int[][] board, int x, int y) {
			// Fills by advancing x (the row index) first and then y, so the grid is filled down
			// each column from (0,0) to (8,8). The digits are tried in a shuffled order, so each
			// call can produce a different solution.
			int nextX, nextY = y;
			int[] toCheck = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
			
			//TODO: I'm not sure this is completely randomizing the toCheck[] array
			//Meaning there might be certain games you can't get to
			Random r = new Random();
			int top = toCheck.length;
			int i;
			for (i = top - 1; i > 0; i --) {
				int current = r.nextInt(i);
				int tmp = toCheck[current];
				toCheck[current] = toCheck[i];
				toCheck[i] = tmp;
			}

			// Each candidate that fits is placed and the recursion moves on; if the rest of the
			// grid cannot be filled, the loop tries the next candidate in the same cell.
			for (i = 0; i < toCheck.length; i ++) {
				if (legalMove(board, x, y, toCheck[i])) {
					board[x][y] = toCheck[i];
					if (x == 8 && y == 8) {
						//Victory condition, this happens when "answer"
						//is getting filled in.
						return true;
					}
					// At the last row the walk wraps to row 0 of the next column; nextY keeps y
					// unless this branch runs.
					if (x == 8) {
						nextX = 0;
						nextY = y + 1;
					} else
						nextX = x + 1;
					if (nextCell(board, nextX, nextY))
						return true;
				}
			}
			
			//Else no possible solution, so reset and return
			board[x][y] = 0;
			// A false return leaves this cell zero, and every later cell was already zeroed by its
			// own failed call, so the caller can retry on a clean tail.
			return false;
		}

		/**
		 * Returns false if current already appears in row x, column y or the 3x3 box holding
		 * (x,y). The cell itself is scanned too, so callers must clear it first or hold a
		 * different digit there.
		 */
		public boolean legalMove(int[][] board, int x, int y, int current) {
			for (int i = 0; i < 9; i++) {
				if (current == board[x][i])
					return false;
			}
			for (int i = 0; i < 9; i++) {
				if (current == board[i][y])
					return false;
			}
			
			int cornerX = 0, cornerY = 0, i, j;
						
			// Rounds down to the box origin: rows 0-2 give 0, 3-5 give 3, 6-8 give 6, so x=4 gives
			// cornerX=3.
			if (x > 2) {
				if (x > 5)
					cornerX = 6;
				else
					cornerX = 3;
			}
			if (y > 2) {
				if (y > 5)
					cornerY = 6;
				else
					cornerY = 3;
			}
			for (i = cornerX; i < 10 && i < cornerX + 3; i++) {
				for (j = cornerY; j < 10 && j < cornerY + 3; j++) {
					if (current == board[i][j])
						return false;
				}
			}

			return true;
		}

		//This will create n holes in the original "board"
		public void makeHoles(int[][] board, int holesToMake) {
			//In each square on the matrix, give a percent chance
			//between 0 and 1, that you drop in a hole.
			double remainingSquares = 81, remainingHoles = holesToMake;
			// Each cell's chance is the holes still owed divided by the cells left. The chance
			// reaches 1 when every remaining cell must become a hole and falls to 0 once the quota
			// is met, so the holes are spread over the whole grid rather than bunched at the
			// start.
			for (int i = 0; i < 9; i ++) {
				for (int j = 0; j < 9; j ++) {
					double holeChance = remainingHoles
							/ remainingSquares;
					if (Math.random() <= holeChance) {
						board[i][j] = 0;
						remainingHoles -= 1;
					}
					remainingSquares -= 1;
				}
			}
		}

		/**
		 * Writes the grid to standard output one row per line, with a blank for each zero.
		 */
		public static void print(int[][] board) {
			for (int i = 0; i < 9; i ++) {
				for (int j = 0; j < 9; j ++) {
					System.out.print((board[i][j] == 0 ? " " : board[i][j]) + "  ");
				}
				System.out.println();
			}
			System.out.println();
		}
		
		/**
		 * Prints the puzzle and then the solution.
		 */
		public void debug () {
			print(board);
			print(answer);
		}
	}
	
	/**
	 * Claims any input whose parsed words include "sudoku" by adding a new game to the chat and
	 * returning true; other input returns false so other classifiers can handle it.
	 */
	static class SudokuSubject implements IClassifier {
		QuestionParser parser = new QuestionParser();
		
		@Override
		public boolean handle(String input, IDrawable oldAnswer, ChatView chatview) throws Exception {
			List<String> words = parser.parse(input, null);
			
			if ( words.contains("sudoku") ) {
				SudokuGame game = new SudokuGame();
				
				game.level = Sudoku.Level.Easy;
				// The checks run in this order, so when several level words appear the last
				// matching one wins: "cake hard sudoku" gives Hard. With none, Easy remains.
				if ( words.contains("cake") ) game.level = Sudoku.Level.Cake;
				if ( words.contains("easy") ) game.level = Sudoku.Level.Easy;
				if ( words.contains("moderate") ) game.level = Sudoku.Level.Moderate;
				if ( words.contains("hard") ) game.level = Sudoku.Level.Hard;
				if ( words.contains("crazy") ) game.level = Sudoku.Level.Crazy;
				
				game.sudoku.create(game.level);
				game.setContent(chatview, chatview.getAvatar(), input.toUpperCase(), null, null);
				chatview.addMessage(game);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * A chat message showing one game. Layout sizes it and starts the clock, draw renders it, and
	 * touch routes taps to cell selection or the number pad.
	 */
	static class SudokuGame implements IDrawable {
		ChatView parent;
		Sudoku sudoku = new Sudoku();
		RectF rect = new RectF();
		RectF closeRect = new RectF();
		float boardHeight = 0;
		/**
		 * hotRow and hotCol are the selected cell, -1 when none; hotNumber is the digit
		 * highlighted across the board, 0 for an empty selected cell.
		 */
		int hotNumber = -1, hotRow = -1, hotCol = -1;
		String text;
		Bitmap avatar;
		Timer timer;
		int second = 0;
		// A game that is no longer shown in the chat, deleted or on the other sheet, stops its
		// clock; layout starts it again when the game is shown.
		final Runnable stopIfGone = () -> {
			if ( timer != null && parent.getMessageIndex(this) < 0 ) {
				timer.cancel();
				timer = null;
			}
		};
		Sudoku.Level level = Sudoku.Level.Easy;
		RectF button = new RectF();
		Animator animator = new Animator();
		
		@Override
		public RectF getRect() {
			return rect;
		}

		@Override
		public void setText(String text) {
			this.text = text;
		}
		@Override
		public String getText() {
			return this.text;
		}
		
		public Node getModel () {
			return null;
		}

		@Override
		public IText getEditable () {
			return null;
		}
		@Override
		public boolean canDelete() {
			return true;
		}
		@Override
		public boolean canBookMark() {
			return false;
		}
		@Override
		public boolean isQuestion() {
			return false;
		}

		/**
		 * Only the parent, avatar and text are kept; layout reads avatar and the timer ticks post
		 * to parent, so this must run before the game is laid out.
		 */
		public void setContent(ChatView parent, Bitmap avatar, String text, Imager imager, Node model) {
			this.parent = parent;
			this.avatar = avatar;
			this.text = text;
		}

		/**
		 * The board width is 87% of w and its side is 90% of that. For w=1000 and a 30px text
		 * size: bw=870, boardHeight=783, and each cell is 87px. The height stacks the header, the
		 * board and a button row of three text heights.
		 */
		@Override
		public void layout(Paint paint, float x, float y, float w, float h) {
			float th = paint.getTextSize();
			float px = th / 2, py = th / 3;
			float bw = w * 0.87f;
			float buttonHeight = th * 3;
			
			boardHeight = bw * 0.9f;
			
			// Shifts the message right by the avatar's height to leave room for it beside the
			// message.
			rect.left = x + avatar.getHeight();	
			rect.top = y;
			rect.right = rect.left + px + bw + px;
			rect.bottom = rect.top + py + th + py + py + boardHeight + buttonHeight + py;
			
			closeRect.set(rect.right - th - px, y, rect.right, y + th + py);
			
			// The timer starts on a layout while none is set, so relayouts do not add more
			// ticking tasks. Each tick bumps second and redraws from the timer thread, hence
			// postInvalidate.
			if ( timer == null ) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
		            public void run() {
		            	second ++;
		            	parent.postInvalidate();
		            	parent.post(stopIfGone);
		            }
				}, 1000, 1000);
			}
		}
		
		/**
		 * Shows minutes and seconds with zero padding: 125 gives "02:05". Minutes are not capped,
		 * so 6000 gives "100:00".
		 */
		private String formatElapsed ( int second ) {
			int minute = (second/60);
			int i = (second%60);
			return String.format("%02d:%02d", minute, i);
		}
		
		/**
		 * Draws an X inside a square of side h whose corner is at (x,y), inset by px from each
		 * edge.
		 */
		private void drawCloseIcon (Canvas canvas, Paint paint, float x, float y, float h, float px) {
			canvas.drawLine(x + px, y + px, x + h - px, y + h - px, paint);
			canvas.drawLine(x + px, y + h - px, x + h - px, y + px, paint);
		}
		
		/**
		 * Uses the rect and boardHeight set by layout. The board is a square of side boardHeight,
		 * centred horizontally in rect, with the number pad or completion text one row below it.
		 */
		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected) {
			float th = paint.getTextSize();
			float px = th / 2, py = th / 3;
			float buttonHeight = th * 3;
			float lineWidth = px / 8;
			
			float x = rect.left;
			float y = rect.top;
			float w = rect.width();
			float h = rect.height();
			float half = th / 2;
			float ty = y + py + th;
			float dX, dY, ch;
			float X0, X1, Y0, Y1, X, Y;
			int color, i, j;
			
			paint.setColor(0xff999999);
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText("SUDOKU", x + px, ty, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(formatElapsed(second), x + w/2, ty, paint);

			ty += py + py;
			
			float bw = boardHeight;
			
			dX = bw / 9;
			dY = dX;
			ch = dX;
			
			// Centres the board in the wider message rect; hitTest repeats this formula and must
			// stay in step with it.
			X0 = x + (w - bw) / 2;
			X1 = X0 + 9 * dX;
			Y0 = ty;
			Y1 = Y0 + 9 * dY;
			
			
			// draw colored cells
			
			paint.setStyle(Paint.Style.FILL);
			X = X0;
			for (i = 0; i < 3; i++ ) {
				Y = Y0;
				for (j = 0; j < 3; j++ ) {	
					// The parity of i*3+j equals the parity of i+j, so the 3x3 boxes alternate
					// light and dark in a checkerboard.
					color = (i*3+j)%2==0 ? 0xffdddddd : 0xffcccccc;
					paint.setColor(color);
					canvas.drawRect(X, Y, X + 3*dX, Y + 3*dY, paint);
					Y += 3*dY;
				}
				X += 3*dX;
			}
			
			// draw grid
			
			Y = Y0;
			X = X0;
			// Every third line (0, 3, 6, 9) is darker and thicker to mark the box borders.
			for (i = 0; i <= 9; i++ ) {
				paint.setColor(i%3==0 ? 0xff333333 : 0xff666666);
				paint.setStrokeWidth(i%3==0 ? lineWidth : 1);
				canvas.drawLine(X, Y0, X, Y1, paint);
				X += dX;				
			}
			for (j = 0; j <= 9; j ++ ) {
				paint.setColor(j%3==0 ? 0xff333333 : 0xff666666);
				paint.setStrokeWidth(j%3==0 ? lineWidth : 1);
				canvas.drawLine(X0, Y, X1, Y, paint);
				Y += dY;
			}
			
			//highlighted cell
			if ( hotRow >= 0 && hotCol >= 0 ) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(lineWidth * 1.5f);
				paint.setColor(0xff333333);
				canvas.drawRect(X0 + hotCol*dX, Y0 + hotRow*dY, X0 + hotCol*dX + dX, Y0 + hotRow*dY + dY, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			
			//draw original numbers
			int hotColor = Setting.getThemeColorDark();
			float textSize = ch * 0.7f;
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(textSize);
			Y = Y0;
			for (i = 0; i < 9; i++ ) {
				X = X0;
				for (j = 0; j < 9; j++ ) {
					int number = sudoku.board[i][j];
					if ( number > 0 ) {
						if ( number == hotNumber ) {
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(0xff333333);
							canvas.drawRect(X, Y, X + dX, Y + dY, paint);
							paint.setStyle(Paint.Style.FILL);
						}
						paint.setColor(number==hotNumber ? hotColor : 0xff999999);
						canvas.drawText(String.valueOf(number), X + ch/2, Y + ch/2 + textSize/2.5f, paint);	
					}
					X += dX;
				}
				Y += dY;
			}
			
			paint.setTypeface(Setting.getBoldFont());

			//draw user numbers
			Y = Y0;
			for (i = 0; i < 9; i ++ ) {
				X = X0;
				for (j = 0; j < 9; j ++ ) {
					int number = sudoku.userInput[i][j];
					if ( number > 0 ) {
						if ( number == hotNumber ) {
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(0xff333333);
							canvas.drawRect(X, Y, X + dX, Y + dY, paint);
							paint.setStyle(Paint.Style.FILL);
						}
						// Red marks a user digit that clashes with a given; a digit that matches
						// the highlighted one takes the dark theme colour.
						paint.setColor(sudoku.legalMove(sudoku.board, i, j, number) ? (number==hotNumber ? hotColor : Setting.getThemeColor()) : 0xffdd9999);
						if ( animator.isAnimating() && !sudoku.isComplete() && number == hotNumber && hotRow == i && hotCol == j ) {
							// Only the just-placed digit in the selected cell animates. At alpha 0
							// it is 1.7 times the normal size and transparent, and at alpha 1 it
							// is normal size and opaque.
							float ts = textSize + textSize * 0.7f * (1-animator.getAlpha(0));
							paint.setAlpha((int)(255*animator.getAlpha(0)));
							paint.setTextSize(ts);
							canvas.drawText(String.valueOf(number), X + ch/2, Y + ch/2 + ts/2.5f, paint);
						} else {
							paint.setAlpha(255);
							paint.setTextSize(textSize);
							canvas.drawText(String.valueOf(number), X + ch/2, Y + ch/2 + textSize/2.5f, paint);
						}
					}
					X += dX;
				}
				Y += dY;
			}
			
			// After the loop Y equals the board's bottom edge, so the pad row starts two py below
			// it, which is the band hitTest checks.
			Y += py + py;
			
			float sx = px/6, sy = py/6;
			float radius = px/2;
			paint.setTypeface(Setting.getNormalFont());
			paint.setTextSize(textSize);
			// Once solved, the pad gives way to a "Complete!" label that grows with the animator.
			// "New Game" appears only when UMath.one accepts the animator's percent.
			if ( sudoku.isComplete() ) {
				float ts = th * animator.getAlpha(0);
				paint.setAlpha((int)(255*animator.getAlpha(0)));
				paint.setTextSize(ts);
				paint.setColor(0xff333333);
				canvas.drawText("Complete!", (X0+X1)/2, Y + dY/2 + ts/2.5f, paint);
				if ( UMath.one(animator.getPercent() )) {
					paint.setColor(Setting.getColor());
					canvas.drawText("New Game", (X0+X1)/2 + (X1-X0)/3, Y + dY/2 + ts/2.5f, paint);
				}
			} else {
				int[] counter = sudoku.getCounter();
				X = X0;
				for (j = 0; j < 9; j ++ ) {
					// A digit already counted nine times gets no button, which matches hitTest
					// ignoring taps on it.
					if ( counter[j+1] < 9 ) {
						button.set(X + sx, Y + sy, X + dX - sx, Y + dY - sy);
						paint.setColor(0xffeeeeee);
						canvas.drawRoundRect(button, radius, radius, paint);
						
						paint.setColor(0xff999999);
						canvas.drawText(String.valueOf(j+1), X + ch/2, Y + ch/2 + textSize/2.5f, paint);
					}
					X += dX;
				}
			}
		
			// Resets style, alignment, size and stroke, because the same Paint is shared with
			// other messages.
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(th);
			paint.setStrokeWidth(1);
		}
		
		/**
		 * Runs on the UI thread, so a plain invalidate is enough, unlike the timer ticks.
		 */
		@Override
		public void touch ( Paint paint, float x, float y ) {
			hitTest(paint, x, y);
			parent.invalidate();
		}
		
		private void hitTest(Paint paint, float X, float Y) {
			float th = paint.getTextSize();
			float half = th/2, py = th/3;
			float x = rect.left;
			float y = rect.top;
			float w = rect.width();
			float dX, dY;
			float X0, X1, Y0, Y1;
			// Rebuilds the geometry from draw: header row plus two py gives the board's top, and
			// the width is boardHeight.
			float ty = y + py + th + py + py;
			
			float bw = boardHeight;
			
			dX = bw / 9;
			dY = dX;
			
			X0 = x + (w - bw) / 2;
			X1 = X0 + 9 * dX;
			Y0 = ty;
			Y1 = Y0 + 9 * dY;
			
			if ( UMath.inRect(X, Y, X0, X1, Y0, Y1) && !sudoku.isComplete() ) {
				//hot
				hotRow = (int)((Y - Y0) / dY);
				hotCol = (int)((X - X0) / dX);
				hotNumber = sudoku.board[hotRow][hotCol];
				if ( hotNumber == 0 ) hotNumber = sudoku.userInput[hotRow][hotCol]; 
				Log.i("hotNumber " + hotNumber );
			} 
			//hot fill
			else if ( UMath.inRect(X, Y, X0, X1, Y1 + py + py, Y1 + py + py + dY) ) {
				// A tap on the pad row after completion starts a new game at the same level. The
				// old timer was cancelled on completion, so the clock restarts from zero with a
				// new one.
				if ( sudoku.isComplete() ) {
					sudoku.create(level);
					second = 0;
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
			            public void run() {
			            	second ++;
			            	parent.postInvalidate();
			            	parent.post(stopIfGone);
			            }
					}, 1000, 1000);
				} else  {
					if ( hotRow < 0 || hotCol < 0 ) return;
					// The pad column under the tap gives the digit, so column 0 enters 1.
					int number = (int)((X - X0) / dX) + 1;
					int[] counter = sudoku.getCounter();
					
					// Givens cannot be overwritten, and a digit already used nine times is
					// refused. A user digit in the cell is simply replaced.
					if ( counter[number] < 9 && sudoku.board[hotRow][hotCol] == 0 ) {
						sudoku.userInput[hotRow][hotCol] = number;
						hotNumber = number;
						// Solving the puzzle clears the selection and stops the clock, so the
						// final time stays on screen.
						if ( sudoku.isComplete() ) {
							hotNumber = 0;
							hotRow = hotCol = -1;
							timer.cancel();
						}
						Log.i("hotUserFill " + hotNumber );
						// Each animator callback posts a redraw, which drives the entry animation
						// in draw and the growing "Complete!" label.
						animator.startTimer(4 * 12, 600, new ILoadable() {
							@Override
							public void onLoad ( int current, int total ) {
								parent.postInvalidate();
							}
						});
					}
				}
			}
		}
	}
}
