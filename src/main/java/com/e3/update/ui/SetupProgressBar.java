/*
 * Runs an update install on a background thread while a Swing timer animates a progress bar and
 * shows the processor's current operation in a label. startUpgrade launches ThreadSetup, which
 * initialises UpdateConfigure, checks that the setup archive exists, unzips it into the update
 * folder and passes that folder to UpdateProcessor, whose result is shown and popped up. A failure
 * of one of the four caught exception types stops the timer, sets the bar to a step-specific value
 * and shows the message. In every case the finally block deletes extracted and helper files,
 * disposes the enclosing frame and exits the JVM.
 */
package com.e3.update.ui;

import com.e3.update.UpdateConfigure;
import com.e3.update.exception.JarLoadException;
import com.e3.update.exception.PatchLoadException;
import com.e3.update.exception.UpgradeException;
import com.e3.update.processor.UpdateProcessor;
import com.e3.update.pubsub.FileUtils;
import com.e3.update.pubsub.ZipUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 进度条
 */
public class SetupProgressBar {
	private static final Log log = LogFactory.getLog(SetupProgressBar.class);

	JProgressBar upgradeBar; // 进度条

	boolean currentStepState;// 当前步骤状态

	Timer timer;

	ThreadSetup threadSetup;

	JLabel labelWarn;
	
	
	private UpdateProcessor updateProcessor;

	public SetupProgressBar(JProgressBar upgradeBar, JLabel labelWarn) {
		this.upgradeBar = upgradeBar;
		this.labelWarn = labelWarn;
		this.upgradeBar.setVisible(true);
		this.upgradeBar.setOrientation(JProgressBar.HORIZONTAL);
		this.upgradeBar.setMinimum(0);
		this.upgradeBar.setMaximum(100);
		this.upgradeBar.setValue(0);
		this.upgradeBar.setBorderPainted(true);
		this.upgradeBar.setStringPainted(true);
		this.upgradeBar.setBackground(new Color(202, 206, 215));
		this.upgradeBar.setFont(new Font("微软雅黑", Font.PLAIN, 12));
	}

	/**
	 * Each tick raises the bar by 10 and wraps to 0 once it reaches 100, for example 90, then 100,
	 * then 0, so the bar shows activity rather than measured progress.
	 */
	private class MyTimerAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int value = upgradeBar.getValue();
			if (value >= 100) {
				upgradeBar.setValue(0);
			} else {
				upgradeBar.setValue(value + 10);
			}
			/**
			 * 界面显示当前正在操作的文件
			 */
			if (updateProcessor != null && updateProcessor.getCurrOperate() != null
					&& !updateProcessor.getCurrOperate().trim().equals("")) {
				// updateProcessor stays null until the worker thread constructs it, so early ticks
				// leave the label unchanged, and blank operation text is skipped as well.
				labelWarn.setText(updateProcessor.getCurrOperate());
			}
		}
	}

	public void startUpgrade() {
		log.debug("开始启动自动升级");
		// The timer is created before the thread starts, so the worker's success path and catch
		// blocks always have a timer to stop.
		timer = new Timer(100, new MyTimerAction());
		threadSetup = new ThreadSetup();
		threadSetup.start();
		timer.start();
	}

	/**
	 * 弹出消息
	 * 
	 * @param message
	 */
	private void popMessage(String message) {
		JOptionPane.showMessageDialog(null, message, "提示", JOptionPane.INFORMATION_MESSAGE);
	}

	class ThreadSetup extends Thread {
		@Override
		public void run() {
			try {
				log.debug("自动升级开始");
				labelWarn.setText("正在初始化安装......");
				//初始化更新配置变量
				try {
					UpdateConfigure.getInstance().init();
				} catch (Exception ex) {
					// Any failure during init becomes a JarLoadException, which the outer catch
					// turns into a bar value of 60.
					throw new JarLoadException("加载自动升级需要的jar包失败，请重新进行安装！");
				}
				log.debug("所需要jar包加载完成");
				//当前步骤状态结束
				currentStepState = false;
				
				labelWarn.setText("正在检查文件......");
				upgradeBar.setValue(0);//每个重新负值    便于显示进度条 

				// A missing archive throws FileNotFoundException, which stops the install with the
				// bar at 20.
				File setupFile = new File(UpdateConfigure.updateFilePath);
				if (!setupFile.exists())
					throw new FileNotFoundException("安装文件未找到");

				labelWarn.setText("正在解压缩安装文件......");
				upgradeBar.setValue(0);

				try {
					ZipUtil.unzip(UpdateConfigure.updateFilePath, UpdateConfigure.updateFolderPath);
				} catch (IOException e) {
					e.printStackTrace();
					throw new UpgradeException("解压缩文件失败");
				}

				labelWarn.setText("正在执行补丁安装......");
				upgradeBar.setValue(0);
				
				updateProcessor = new UpdateProcessor(new File(UpdateConfigure.updateFolderPath));
				
				log.debug("升级是否成功:"+updateProcessor.getResult());
				labelWarn.setText(updateProcessor.getResult());
				// The timer is stopped before the bar is set to 100, so the animation does not
				// move it off the final value.
				timer.stop();
				upgradeBar.setValue(100);

				popMessage(updateProcessor.getResult());
				log.debug("补丁执行完成");
			} catch (FileNotFoundException e) {
				upgradeBar.setValue(20);
				timer.stop();
				popMessage(e.getMessage());
				return;
			} catch (UpgradeException e) {
				upgradeBar.setValue(70);
				timer.stop();
				popMessage(e.getMessage());
				return;
			}catch(JarLoadException e){
				upgradeBar.setValue(60);
				timer.stop();
				popMessage(e.getMessage());
				return;
			}catch(PatchLoadException pe){
				upgradeBar.setValue(30);
				timer.stop();
				popMessage(pe.getMessage());
				return;
			}finally {
				// The finally block runs after success, after each handled failure's return, and
				// when an unchecked exception is thrown, so every run ends with cleanup and
				// System.exit(0).
				labelWarn.setText("正在删除安装文件......");
				deleteSetupFile();
				// The bar's root pane must sit inside a JFrame, or this cast throws.
				JFrame frame = (JFrame) upgradeBar.getRootPane().getParent();
				frame.dispose();
				System.exit(0);
			}
		}
	}

	private void deleteSetupFile() {
		log.debug("删除安装文件");
		// The filter accepts every name, so this lists every entry in the update folder.
		File[] listFile = new File(UpdateConfigure.updateFolderPath).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return true;
			}
		});
		// 解压目录可能不存在（例如安装文件未找到时）
		if (listFile != null) {
			for (File file : listFile) {
				// Each entry's contents are cleared first because File.delete removes a directory
				// only when it is empty.
				FileUtils.delAllFile(file.getPath());
				file.delete();
			}
		}
		// The helper jar and batch file in the bin directory are removed only if they are present.
		File upgradeFile = new File(UpdateConfigure.binPath + File.separator + "upgradenew.jar");
		File upgradeFileBat = new File(UpdateConfigure.binPath + File.separator + "upgradeE3Patch.bat");
		if (upgradeFile.exists()) {
			upgradeFile.delete();
		}
		if (upgradeFileBat.exists()) {
			upgradeFileBat.delete();
		}

		// 删除work目录的东西
		log.debug("删除work目录");
		// Only the contents of Tomcat's work directory are cleared, through FileUtils.delAllFile.
		FileUtils.delAllFile(UpdateConfigure.tomcatPath + File.separator + "work");
	}
}
