/*
 * A Swing label that acts like a hyperlink. setText shows the text in blue HTML, entering the
 * label switches to red underlined text with a hand cursor, and leaving restores blue with the
 * default cursor. A click opens linkText in the desktop browser and then turns the text green and
 * underlined. The raw text is kept so every restyle rebuilds its own HTML wrapper around it.
 */
package com.lorvenor;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

/**
 * 模拟超链接标签
 * 
 */
public class JLinkLabel extends JLabel {

	private static final long serialVersionUID = 1L;
	/**
	 * Raw text without any HTML wrapper, reused by every restyling method.
	 */
	private String text;
	/**
	 * URI opened on click; setText overwrites it, so a different target must be set with
	 * setLinkText after setText.
	 */
	private String linkText;
	private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

	public JLinkLabel() {
		addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
	            // The link is trimmed before parsing; a syntax or I/O failure is only printed, and
	            // the label still turns green afterwards.
	            try {
	            	URI uri = new URI(linkText.trim());
					Desktop.getDesktop().browse(uri);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
				setClickedText();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				setHandCursor();
				setMoveInText();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setDefaultCursor();
				setMoveOutText();
			}
		});
	}

	@Override
	public void setText(String text) {
		String content = new StringBuilder("<html><font color=blue>").append(text).append("</font></html>").toString();
		this.text = text;
		// Line breaks are dropped from the link target, so "a<br>b" links to "ab" while the label
		// still shows two lines.
		this.linkText = text.replaceAll("<br>", "");
		super.setText(content);
	}
	
	public void setLinkText(String text) {
		this.linkText = text;
	}

	/**
	 * 点击过后的链接标签字体
	 */
	private void setClickedText() {
		String content = new StringBuilder("<html><font color=green><u>").append(text).append("</u></font></html>").toString();
		super.setText(content);
	}

	/**
	 * 鼠标移进标签字体
	 */
	private void setMoveInText() {
		String content = new StringBuilder("<html><font color=red><u>").append(text).append("</u></font></html>").toString();
		super.setText(content);
	}
	
	/**
	 * 鼠标移出标签字体
	 */
	private void setMoveOutText() {
		String content = new StringBuilder("<html><font color=blue>").append(text).append("</font></html>").toString();
		super.setText(content);
	}
	
	/**
	 * 设置小手鼠标指针形状
	 */
	private void setHandCursor() {
		this.setCursor(handCursor);
	}
	
	/**
	 * 设置默认的鼠标指针形状
	 */
	private void setDefaultCursor() {
		// A null cursor makes the label use its parent's cursor again.
		this.setCursor(null);
	}
}
