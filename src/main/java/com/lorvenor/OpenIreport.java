/*
 * Launcher driven by eleven positional command-line arguments: it locates an iReport executable,
 * fetches a report template over HTTP, writes the template and a config file under the workspace
 * directory, and starts the executable on the template. The arguments and the located executable
 * path live in static fields that every method reads. When openExe succeeds it stores the
 * executable path in ireport.config, so findExeFile finds it on the next run. If any step fails,
 * openWindow picks a warning from four status flags and offers a download link or a file chooser;
 * choosing ireport.exe repeats the fetch, save and launch steps.
 */
package com.lorvenor;

import com.lorvenor.file.FileCtrlUtil;
import com.lorvenor.file.ZipUtil;
import com.lorvenor.http.HttpCtrlUtil;
import com.lorvenor.regedit.RegeditCtrl;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class OpenIreport {

	private static FileCtrlUtil fileUtil = new FileCtrlUtil();
	private static HttpCtrlUtil httpUtil = new HttpCtrlUtil();
	private static RegeditCtrl regedit = new RegeditCtrl();

	/**
	 * Per-report files go under this root plus reportId; reportId 42 and fileName a.jrxml give
	 * C:/ireport_workspace/42/a.jrxml.
	 */
	private static String WORKSPACE_HOME_PATH = "C:/ireport_workspace/"; /* 模拟Eclipse的工作空间 */
	static String DOWLOAD_IREPORT_LINK = "http://"; /* 下载地址链接 */
	
	/**
	 * Filled by findExeFile or by the file chooser, and passed to openExe.
	 */
	static String exeFileLink = ""; /* exe软件路径 */
	static String errCreateJrxml = "连接超时, 创建模板不成功, 请重新下载模板!";
	
	// 以下是启动ireport所需参数
	static String reportId = ""; /* 报表表Id */
	static String templateType = ""; /* 报表表模板类型 */
	static String controlParam = ""; /* 报表控件控件编码 */
	static String fileName = ""; /* 报表模板名称 */
	static String ip = "";
	static int port = 0;
	static String app = "";
	static String jsessionid = "";
	static String officeCode = "";
	static String desKey = "";
	
	/**
	 * args needs at least eleven entries, and args[5] must parse as an int, or main throws before
	 * any window appears.
	 */
	public static void main(String[] args) {
		reportId = args[0];
		templateType = args[1];
		controlParam = args[2];
		fileName = args[3];
		ip = args[4];
		port = Integer.valueOf(args[5]);
		app = args[6];
		jsessionid = args[7];
		officeCode = args[8];
		desKey = args[9];
		DOWLOAD_IREPORT_LINK = new StringBuilder("http://").append(args[10]).toString();
		
		boolean setupiReport = false;
		boolean createFile = false;
		boolean connect = false;
		boolean saveConfig = false;
		String jrxml = "";
		setupiReport = findExeFile(); // 判断系统是否安装ireport
		if(setupiReport) {
			jrxml = dowloadJrxml(); // 连接产品系统地址，返回模板jrxml文件
			// The download counts as failed when it is empty or has no "/jasperReport" after its
			// first character; only setupiReport stays true then.
			if("".equals(jrxml) || jrxml.indexOf("/jasperReport") <= 0) { // 判断是否获取失败
			} else {
				connect = true;
				createFile = saveJrxml(jrxml); // 保存模板jrxml文件
				saveConfig = writeConfigFile(); // 写ireport配置信息到本地配置文件
				// Launching needs both files written; on a successful launch main returns without
				// opening any window.
				if(createFile && saveConfig) {
					if(openExe(exeFileLink, WORKSPACE_HOME_PATH + reportId + "/" + fileName)) { // 调用第三方软件编辑模板
						return ;
					}
					// A failed launch clears this flag, so the window shows the download branch
					// and enables manual selection.
					setupiReport = false; // 启动不了, 按未安装提示下载或手动选择
				}
			}
		}
		openWindow(createFile, setupiReport, connect, saveConfig); // 打开设置窗口
	}
	
	/**
	 * 调用外部exe程序
	 * @param exePath
	 * @param file
	 * @return 是否启动成功
	 */
	public static boolean openExe(String exePath, String file) {
		try {
			Runtime.getRuntime().exec(new String[] { exePath, file });
			fileUtil.saveFile(WORKSPACE_HOME_PATH, "ireport.config", exePath);
		} catch (Exception e) {
			System.out.println("Error exec!");
			return false;
		}
		return true;
	}

	/**
	 * @Description: 生成模板配置文件、
	 */
	public static boolean writeConfigFile() {
		boolean createFile = false;
		try {
			String config = new StringBuilder("reportId=").append(reportId)
												.append(";ip=").append(ip)
												.append(";port=").append(port)
												.append(";app=").append(app)
												.append(";officeCode=").append(officeCode)
												.append(";desKey=").append(desKey).toString();
			createFile = fileUtil.saveFile(WORKSPACE_HOME_PATH + reportId + "/",
										   fileName + ".config", config);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createFile;
	}
	
	/**
	 * @Description: 下载报表原始模板
	 */
	public static String dowloadJrxml() {
		String jrxml = "";
		try {
			jrxml = httpUtil.postTempFile(reportId, templateType, controlParam, ip, port, app, jsessionid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jrxml;
	}

	/**
	 * @Description: 保存模板,不带资源文件
	 */
	public static boolean saveJrxml(String jrxml) {
		// The same content check as main is repeated, so invalid text returns false without
		// writing anything.
		boolean createFile = false;
		try {
			if(!"".equals(jrxml) && jrxml.indexOf("/jasperReport") > 0) {
				createFile = fileUtil.saveFile(WORKSPACE_HOME_PATH + reportId + "/",
											   fileName, jrxml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createFile;
	}
	
	/**
	 * @Description: 下载报表原始模板, 带资源文件
	 */
	public static boolean dowloadJrxmlZipFile() {
		boolean createFile = false;
		try {
			File oldFile = new File(WORKSPACE_HOME_PATH + reportId);
			if(oldFile.exists()) {
				fileUtil.deleteFile(oldFile); // 连同目录下的旧文件
			}
			File zipFile = httpUtil.postTempZipFile(reportId, templateType, controlParam, ip, port, app, jsessionid, WORKSPACE_HOME_PATH);
			if(zipFile.exists()) {
				ZipUtil.unZipFiles(zipFile, WORKSPACE_HOME_PATH + reportId);
				File jrxmlFile = new File(WORKSPACE_HOME_PATH + reportId + "/" + fileName);
				if(jrxmlFile.exists()) {
					createFile = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createFile;
	}

	/**
	 * @Description: 排查系统是否安装ireport
	 */
	public static boolean findExeFile() {
		try {
			// Cleared first so a value from an earlier call is never reused.
			exeFileLink = "";
			// 找文件连接配置文件ireport.config
			File ireportConfig = new File(WORKSPACE_HOME_PATH + "ireport.config");
			if(ireportConfig.exists()) {
				exeFileLink = fileUtil.readFile(ireportConfig);
				if(exeFileLink.indexOf("ireport.exe") <= 0) {
					exeFileLink = "";
				}
			}
			// 找注册表文件连接地址
			if("".equals(exeFileLink)) {
				regedit.query("HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\iReport.Jrxml\\shell\\open\\command", "");
				String exePath = regedit.getValue();
				if(!"".equals(exePath)) {
					// The registry value ends with the file placeholder; C:\iR\ireport.exe "%1"
					// leaves C:\iR\ireport.exe.
					String[] exePaths = exePath.split(" \"%1\"");
					exeFileLink = exePaths[0];
				}
			}
			File exeFile = new File(exeFileLink);
			if(!exeFile.exists()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static void openWindow(boolean createFile, boolean setupiReport, boolean connect, boolean saveConfig) {
		// init basic
		JFrame frame = new JFrame("Open iReport Window");
		frame.setLocationRelativeTo(null);
		frame.setUndecorated(true);
		frame.getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
		JTabbedPane tabPane = new JTabbedPane();
		// A plain Container has no layout manager, so the setBounds calls below place each
		// component absolutely.
		Container con = new Container();
		JLabel labDowload = new JLabel("iReport下载连接地址:");
		labDowload.setVisible(false);
		JLinkLabel link = new JLinkLabel();
		link.setText("点击下载");
		// Called after setText because setText replaces the link target with the label text.
		link.setLinkText(DOWLOAD_IREPORT_LINK);
		link.setVisible(false);
		JLabel labWaring = new JLabel();
		labWaring.setFont(new Font("Dialog", Font.BOLD, 12));
		labWaring.setForeground(Color.red);
		JButton btnReopen = new JButton("手动选择iReport");
		JButton btnClose = new JButton("取消");

		// 文件设置窗口
		JFileChooser jfc = new JFileChooser();
		jfc.setCurrentDirectory(new File("d://"));

		// 获取屏幕尺寸
		double lx = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		double ly = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		// Puts the top-left corner 150 px left of and above the screen centre; on a 1920x1080
		// screen that is (810, 390).
		frame.setLocation(new Point((int) (lx / 2) - 150, (int) (ly / 2) - 150));
		frame.setSize(465, 250);
		frame.setContentPane(tabPane);

		// set components location
		labDowload.setBounds(30, 80, 130, 20);
		link.setBounds(160, 80, 100, 20);
		labWaring.setBounds(30, 20, 460, 60);
		btnReopen.setBounds(90, 140, 140, 30);
		btnClose.setBounds(250, 140, 100, 30);

		// set components contains
		con.add(labWaring);
		con.add(btnClose);
		con.add(labDowload);
		con.add(link);
		con.add(btnReopen);

		// show the window
		frame.setVisible(true);
		// Closing the frame ends the JVM, as the cancel button does.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		// add components  to panel
		tabPane.add("iReport", con);

		// create action Listener
		ActionListener listenerClose = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				System.exit(0); // close Window
			}
		};

		// Accepts only a path containing "ireport.exe" after its first character; any other file
		// only changes the warning. A cancelled chooser returns at once.
		ActionListener listenerOpen = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int state = jfc.showOpenDialog(null);
				if (state == JFileChooser.CANCEL_OPTION) {
					return;
				}

				File f = jfc.getSelectedFile();
				if (f.getAbsolutePath().indexOf("ireport.exe") > 0) {
					String jrxml = dowloadJrxml(); // 从产品系统取报表模板
					if(jrxml == null || "".equals(jrxml) || jrxml.indexOf("/jasperReport") < 0) { // 连接超时返回
						labDowload.setVisible(false);
						link.setVisible(false);
						labWaring.setText(errCreateJrxml);
						// After a failed download or save, further manual selection is disabled.
						btnReopen.setEnabled(false);
						return ;
					}
					boolean create = saveJrxml(jrxml); // 保存报表模板
					// Set before writeConfigFile and openExe, so a successful launch records the
					// chosen path in ireport.config.
					exeFileLink = f.getAbsolutePath(); // setting choosed ireport.exe link to the variable
					boolean config = writeConfigFile();
					if(create && config) {
						if(openExe(exeFileLink, WORKSPACE_HOME_PATH + reportId + "/" + fileName)) { // 第三方软件开始编辑模板
							System.exit(0); // close Window
							return ;
						}
						labWaring.setText("请选择 ireport.exe 文件!"); // 选的文件启动不了
						return ;
					} 
					// When both saves failed, the template error is shown rather than the config
					// error.
					if(!create) {
						labWaring.setText(new StringBuilder("<html>模板保存失败，请确认保存模板文件：<br>").append(WORKSPACE_HOME_PATH).append(reportId).append("/")
								.append(fileName).append("</html>").toString());
					} else {
						labWaring.setText(new StringBuilder("<html>模板配置文件保存失败，请确认保存配置文件：<br>").append(WORKSPACE_HOME_PATH).append(reportId).append("/")
								.append(fileName).append(".config").append("</html>").toString());
					}
					labDowload.setVisible(false);
					link.setVisible(false);
					btnReopen.setEnabled(false);
				} else {
					labWaring.setText("请选择 ireport.exe 文件!");
				}
			}
		};

		// basic settings
		if(!setupiReport) {
			labDowload.setVisible(true);
			link.setVisible(true);
			btnReopen.setEnabled(true);
			labWaring.setText("系统还没安装iReport, 请点击下载链接下载, 安装完成后再编辑模板!");
		} else {
			if(!connect) {
				labWaring.setText(errCreateJrxml);
			} else if(!saveConfig) {
				labWaring.setText(new StringBuilder("<html>模板配置文件保存失败，请确认保存配置文件：<br>").append(WORKSPACE_HOME_PATH).append(reportId).append("/")
						.append(fileName).append(".config").append("</html>").toString());
			} else if(!createFile) {
				labWaring.setText(new StringBuilder("<html>模板保存失败，请确认保存模板文件：<br>").append(WORKSPACE_HOME_PATH).append(reportId).append("/")
						.append(fileName).append("</html>").toString());
			}
			// iReport was found but the template or config could not be prepared, so picking
			// another executable is not offered.
			btnReopen.setEnabled(false);
		}

		// add components action listener
		btnClose.addActionListener(listenerClose);
		btnReopen.addActionListener(listenerOpen);
	}

}
