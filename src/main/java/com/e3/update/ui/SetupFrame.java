/*
 * Entry point of the upgrade window: an optional first argument overrides the install home in a
 * shared static field. A small centred frame with a progress bar and status label is then shown
 * and handed to SetupProgressBar, which runs the upgrade.
 */
package com.e3.update.ui;

import com.e3.update.UpateConstants;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * 自动升级启动窗口，参数：[E3安装目录]
 */
public class SetupFrame {

	public static void main(String[] args) {
		// Set before anything else, so every later reader of this static field sees the given
		// home.
		if (args.length > 0)
			UpateConstants.E3HOME = args[0];
		JProgressBar upgradeBar = new JProgressBar();
		JLabel labelWarn = new JLabel();
		JFrame frame = new JFrame("E3");
		frame.getContentPane().add(upgradeBar, BorderLayout.CENTER);
		frame.getContentPane().add(labelWarn, BorderLayout.SOUTH);
		frame.setSize(400, 100);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		new SetupProgressBar(upgradeBar, labelWarn).startUpgrade();
	}
}
