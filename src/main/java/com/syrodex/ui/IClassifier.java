/*
 * Callback given recognized ink text, its stroke and the chat panel.
 */
package com.syrodex.ui;

import com.syrodex.view.ChatView;

public interface IClassifier {  
  boolean handle(String ink,IDrawable inkstroke, ChatView panel) throws Exception;
}
