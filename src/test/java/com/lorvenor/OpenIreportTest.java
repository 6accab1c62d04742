/*
 * Runs OpenIreport.main end to end. ProductServer from stubs/ serves target/templates, the
 * registry is the file named by REGISTRY, and the ireport.exe stub's launches are checked through
 * ireport.log. Before each test the workspace, log and registry file are removed, so iReport
 * starts unregistered, and after each test all windows are disposed. Assertions look at files on
 * disk and at the window returned by start, reaching its parts by index.
 */
package com.lorvenor;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.lorvenor.file.FileCtrlUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 按产品系统的方式启动 OpenIreport; 产品系统、注册表和iReport用 stubs/ 下的替身(PATH、REGISTRY 见 pom.xml)
 */
public class OpenIreportTest {

	private static final File STUBS = new File(System.getProperty("basedir"), "stubs");
	private static final File IREPORT_EXE = new File(STUBS, "ireport.exe");
	/**
	 * If REGISTRY is unset, new File(null) throws and the class fails to initialise.
	 */
	private static final File REGISTRY = new File(System.getenv("REGISTRY"));
	private static final File WORKSPACE = new File("C:/ireport_workspace");
	private static final File LOG = new File("ireport.log");
	private static final String TEMPLATE = "C:/ireport_workspace/7/report.jrxml";
	private static final byte[] JRXML = "<jasperReport name=\"报表\">\n</jasperReport>\n".getBytes(StandardCharsets.UTF_8);
	private static Process server;
	private static int port;
	private static int deadPort; /* 没有服务: 产品系统连不上 */

	@BeforeClass
	public static void startServer() throws Exception {
		File templates = new File(System.getProperty("basedir"), "target/templates");
		new File(templates, "7/img").mkdirs();
		Files.write(new File(templates, "7/report.jrxml").toPath(), JRXML);
		Files.write(new File(templates, "7/img/logo.txt").toPath(), "logo".getBytes());
		// deadPort's socket is closed and nothing binds it again, so connections are refused,
		// which gives the unreachable-server case.
		port = freePort();
		deadPort = freePort();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File(STUBS, "ProductServer.java").getPath(),
				String.valueOf(port), templates.getPath()).inheritIO().start();
		// Polls up to 300 times at 100 ms, about 30 s, for the server to accept a connection. If
		// it never does, setup still returns.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void clean() throws IOException {
		if (WORKSPACE.exists()) {
			new FileCtrlUtil().deleteFile(WORKSPACE);
		}
		WORKSPACE.mkdirs();
		LOG.delete();
		REGISTRY.delete(); // 注册表里没有iReport
	}

	@After
	public void closeWindows() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	// 第一次从注册表找到ireport.exe, 第二次从ireport.config找到
	@Test
	public void opensTemplateThroughRegistryThenIreportConfig() throws Exception {
		registerIreport();
		start("7", port);
		assertArrayEquals(JRXML, Files.readAllBytes(new File(TEMPLATE).toPath()));
		assertEquals("reportId=7;ip=127.0.0.1;port=" + port + ";app=app;officeCode=0001;desKey=key", read(TEMPLATE + ".config"));
		assertEquals(IREPORT_EXE.getPath(), read("C:/ireport_workspace/ireport.config"));
		// Without the registry, the second launch can only find ireport.exe through the
		// ireport.config written by the first launch.
		REGISTRY.delete();
		start("7", port);
		// ireport.exe runs as its own process, so this waits up to 10 s for two log lines, one per
		// launch.
		for (int i = 0; i < 100 && !(LOG.exists() && read(LOG.getPath()).split("\n").length == 2); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(TEMPLATE, TEMPLATE), Files.readAllLines(LOG.toPath()));
	}

	// 模板和子目录里的资源都解压到报表目录
	@Test
	public void downloadsTemplateWithResources() throws Exception {
		useReport("7");
		// The download helpers use the static fields set by useReport, not main's arguments.
		assertTrue(OpenIreport.dowloadJrxmlZipFile());
		assertArrayEquals(JRXML, Files.readAllBytes(new File(TEMPLATE).toPath()));
		assertEquals("logo", read("C:/ireport_workspace/7/img/logo.txt"));
	}

	@Test
	public void unknownReportGivesNoTemplate() {
		useReport("404");
		assertEquals("", OpenIreport.dowloadJrxml());
		assertFalse(OpenIreport.dowloadJrxmlZipFile());
		assertFalse(new File(WORKSPACE, "404").exists());
	}

	// 已安装但取不到模板; 未安装(ireport.config 指向不存在的文件)
	@Test
	public void windowSaysWhy() throws Exception {
		registerIreport();
		JFrame frame = start("7", deadPort);
		// Server unreachable while registered: the error is shown, the download hint (part 2)
		// stays hidden and manual choice (part 4) is disabled.
		assertEquals(OpenIreport.errCreateJrxml, warning(frame));
		assertFalse(part(frame, 2).isVisible());
		assertFalse(part(frame, 4).isEnabled());
		frame.dispose();

		REGISTRY.delete();
		Files.write(new File(WORKSPACE, "ireport.config").toPath(), "/nowhere/ireport.exe".getBytes());
		frame = start("7", port);
		assertEquals("系统还没安装iReport, 请点击下载链接下载, 安装完成后再编辑模板!", warning(frame));
		assertTrue(part(frame, 2).isVisible());
		assertTrue(part(frame, 3).isVisible());
		assertTrue(part(frame, 4).isEnabled());
	}

	@Test
	public void failedSaveShowsPath() throws Exception {
		registerIreport();
		new File(WORKSPACE, "7").createNewFile(); // 报表目录被同名文件占用
		JFrame frame = start("7", port);
		// Writing the .config fails because folder 7 is a plain file, and the message names that
		// path.
		assertEquals("<html>模板配置文件保存失败，请确认保存配置文件：<br>" + TEMPLATE + ".config</html>", warning(frame));
	}

	@Test
	public void linkChangesOnHover() throws Exception {
		JLinkLabel link = (JLinkLabel) part(start("7", deadPort), 3);
		SwingUtilities.invokeAndWait(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)));
		assertEquals("<html><font color=red><u>点击下载</u></font></html>", link.getText());
		SwingUtilities.invokeAndWait(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false)));
		assertEquals("<html><font color=blue>点击下载</font></html>", link.getText());
	}

	// 选的不是ireport.exe; 是ireport.exe但产品系统连不上
	@Test
	public void choosesIreportByHand() throws Exception {
		JFrame frame = start("7", deadPort);
		choose(frame, new File(STUBS, "reg"));
		assertEquals("请选择 ireport.exe 文件!", warning(frame));
		choose(frame, IREPORT_EXE);
		assertEquals(OpenIreport.errCreateJrxml, warning(frame));
		assertFalse(part(frame, 4).isEnabled());
	}

	private static void registerIreport() throws IOException {
		String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\iReport.Jrxml\\shell\\open\\command";
		Files.write(REGISTRY.toPath(), (key + "\t" + IREPORT_EXE.getPath() + " \"%1\"\n").getBytes());
	}

	private static void useReport(String reportId) {
		OpenIreport.reportId = reportId;
		OpenIreport.fileName = "report.jrxml";
		OpenIreport.ip = "127.0.0.1";
		OpenIreport.port = port;
		OpenIreport.app = "app";
	}

	/** 启动程序, 返回它打开的窗口(没有时为null) */
	private static JFrame start(String reportId, int serverPort) throws Exception {
		OpenIreport.main(new String[] { reportId, "jrxml", "ctrl", "report.jrxml", "127.0.0.1", String.valueOf(serverPort),
				"app", "SID", "0001", "key", "127.0.0.1/download" });
		// The empty EDT task returns only after work queued before it, such as showing the window,
		// has run.
		SwingUtilities.invokeAndWait(() -> {});
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing()) {
				return (JFrame) frame;
			}
		}
		return null;
	}

	/** 点"手动选择iReport", 在文件选择框里选定file */
	private static void choose(JFrame frame, File file) throws Exception {
		// Uses invokeLater because the click opens a modal chooser that blocks until it is
		// approved, so invokeAndWait would never return.
		SwingUtilities.invokeLater(((JButton) part(frame, 4))::doClick);
		JFileChooser chooser = null;
		// Polls up to 10 s for a showing dialog and takes its first content component as the
		// chooser.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
		}
		JFileChooser dialogChooser = chooser;
		SwingUtilities.invokeAndWait(() -> {
			dialogChooser.setSelectedFile(file);
			dialogChooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {}); // 等按钮的处理做完
	}

	/** 窗口的部件: 0 警告, 2 "iReport下载连接地址:", 3 下载链接, 4 "手动选择iReport" */
	private static Component part(JFrame frame, int index) {
		// Relies on the content pane being a JTabbedPane whose first tab holds the parts, so a
		// layout change shifts these indexes.
		return ((Container) ((JTabbedPane) frame.getContentPane()).getComponentAt(0)).getComponent(index);
	}

	private static String warning(JFrame frame) {
		return ((JLabel) part(frame, 0)).getText();
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private static int freePort() throws IOException {
		// Port 0 makes the OS pick a free port. The socket closes at once, so the number is free
		// for the server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
