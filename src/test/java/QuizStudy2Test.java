/*
 * Drives the quiz program's windows the way a user would. Each test builds a QuizStudy2 on the
 * event thread and writes UTF-16 quiz files into a temporary folder. It then opens that folder
 * through the file menu's chooser, types into the AWT text fields, presses the first button of
 * ButtonsPanel, and checks the dialogs, titles and rows that result. All helpers share the field q
 * and the ope object it holds. open must return before fields, type, row or next are used, because
 * the rows exist only once a set is shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//ジョブごとの試験: QuizStudy2 のメニューと operat のボタンを画面どおりに押す(Xvfb 上で動かす)
public class QuizStudy2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built fresh for every test on the event thread, so each test starts with its own chooser,
	 * dialogs and operat state.
	 */
	QuizStudy2 q;

	@Before
	public void startProgram() throws Exception {
		// invokeAndWait blocks until the constructor returns, so q is set before any test body
		// reads it.
		EventQueue.invokeAndWait(() -> q = new QuizStudy2());
	}

	@After
	public void closeWindows() throws Exception {
		// Window.getWindows also lists hidden dialogs, so every test disposes all of them and none
		// carries into the next test.
		EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	public void startShowsMainWindowWithFileMenu() {
		assertTrue(q.isVisible());
		assertEquals("勉強クイズ2", q.getTitle());
		JMenu jm = q.getJMenuBar().getMenu(0);
		assertEquals("ファイル", jm.getText());
		assertEquals("問題集を開く", jm.getItem(0).getText());
		assertEquals("終了", jm.getItem(1).getText());
	}

	@Test
	public void openTakesOnlyTheQuizFilesOfTheFolder() throws Exception {
		File dir = tmp.newFolder("set");
		quiz(dir, "a.quiz", "'a'");
		quiz(dir, "b.quiz", "'b'");
		quiz(dir, "c.QUIZ", "'c'");
		quiz(dir, "d.txt", "'d'");
		quiz(tmp.newFolder("set", "sub"), "e.quiz", "'e'");

		// A null folder cancels the chooser; the checks below show that cancelling loads no files
		// and keeps the quiz frame hidden.
		open(null);
		assertEquals(JFileChooser.DIRECTORIES_ONLY, q.chooser.getFileSelectionMode());
		assertEquals(new File("workPages").getCanonicalFile(), q.chooser.getCurrentDirectory().getCanonicalFile());
		assertTrue(q.ope.Files.isEmpty());
		assertFalse(q.ope.jfrm.isVisible());

		open(dir);
		List<String> names = new ArrayList<String>();
		for (File f : q.ope.Files) {
			names.add(f.getName());
		}
		names.sort(null);
		// Only lowercase .quiz files directly inside the folder count: c.QUIZ, d.txt and
		// sub/e.quiz are left out. The names are sorted because the order of Files is not
		// asserted.
		assertEquals(Arrays.asList("a.quiz", "b.quiz"), names);
		assertTrue(q.ope.jfrm.isVisible());
		String shown = q.ope.Files.get(q.ope.num).getPath();
		// For example, the path .../set/a.quiz gives the title .../set/a. num selects which file
		// is drawn.
		assertEquals(shown.substring(0, shown.length() - ".quiz".length()), q.ope.jfrm.getTitle());
	}

	@Test
	public void folderWithoutQuizFilesShowsNotFound() throws Exception {
		File dir = tmp.newFolder("none");
		quiz(dir, "x.QUIZ", "'x'");
		open(dir);
		assertTrue(q.jdialog.isVisible());
		assertFalse(q.ope.jfrm.isVisible());
		pressOk(q.jdialog);
		assertFalse(q.jdialog.isVisible());
	}

	@Test
	public void quizShowsEachKindOfLine() throws Exception {
		File dir = tmp.newFolder("kinds");
		List<String> lines = new ArrayList<String>(Arrays.asList("plain line", "首都は'東京'です。", "三原色: ('赤', '緑', '青') の三つ。", "#fig.png#", "after"));
		// More than a hundred answer rows: each one shows.
		for (int i = 0; i < 100; i++) {
			lines.add("'" + i + "'");
		}
		quiz(dir, "k.quiz", lines.toArray(new String[0]));
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "fig.png"));
		open(dir);
		assertEquals(new File(dir, "k").getPath(), q.ope.jfrm.getTitle());
		// 5 text lines plus 100 answer lines give 105 rows, each a JPanel inside jpnl.
		assertEquals(105, q.ope.jpnl.getComponentCount());
		assertArrayEquals(new String[] { "plain line" }, row(0));
		assertArrayEquals(new String[] { "首都は", "[]", "です。" }, row(1));
		// A parenthesised group of three quoted items gives three fields joined by ", " labels,
		// and the parentheses are dropped.
		assertArrayEquals(new String[] { "三原色: ", "[]", ", ", "[]", ", ", "[]", " の三つ。" }, row(2));
		// #fig.png# loads the picture from the quiz's own folder, so the 30x20 size proves the
		// file was found.
		assertArrayEquals(new String[] { "30x20" }, row(3));
		assertArrayEquals(new String[] { "after" }, row(4));
		assertArrayEquals(new String[] { "[]" }, row(104));
	}

	@Test
	public void wrongAnswerShowsExpectedAnswersInRed() throws Exception {
		File dir = tmp.newFolder("wrong");
		quiz(dir, "w.quiz", "'a'", "('b', 'b')");
		open(dir);
		// One typed answer fills one blank only, even where two blanks expect the same text.
		type("a", "b", "x");
		next();
		assertTrue(q.ope.jdialog2.isVisible());
		assertFalse(q.ope.jdialog3.isVisible());
		// The fields are 'a', 'b' and 'b', typed as a, b and x. After the check, the wrong third
		// field shows the expected b in red.
		assertEquals(Arrays.asList("a", "b", "b"), texts());
		assertEquals(Color.red, q.ope.txtFld[1][1].getForeground());
		assertNotNull(operat.class.getResource("beep01.wav"));
		// A wrong answer keeps the file in Files.
		assertEquals(1, q.ope.Files.size());

		pressOk(q.ope.jdialog2);
		assertTrue(q.ope.jfrm.isVisible());
		assertEquals(2, q.ope.jpnl.getComponentCount());
		// Pressing OK redraws the same two-row quiz with every field emptied.
		assertEquals(Arrays.asList("", "", ""), texts());
	}

	@Test
	public void rightAnswerIgnoresOrderSpacesAndWidth() throws Exception {
		File dir = tmp.newFolder("right");
		quiz(dir, "r1.quiz", "('ＡＢ', 'ね こ')");
		quiz(dir, "r2.quiz", "('ＡＢ', 'ね こ')");
		open(dir);
		// Full-width ＡＢ matches " A B ", and an ideographic space matches the plain space in 'ね
		// こ'. The answers are typed in the reverse of the file's order.
		type("ね　こ", " A B ");
		next();
		assertTrue(q.ope.jdialog3.isVisible());
		assertFalse(q.ope.jdialog2.isVisible());
		assertNotNull(operat.class.getResource("chimu06.wav"));
		// A right answer removes the file from Files: 2 becomes 1.
		assertEquals(1, q.ope.Files.size());

		pressOk(q.ope.jdialog3);
		assertTrue(q.ope.jfrm.isVisible());
		assertEquals(q.ope.Files.get(0).getPath().replace(".quiz", ""), q.ope.jfrm.getTitle());
		assertEquals(Arrays.asList("", ""), texts());
	}

	@Test
	public void lastRightAnswerFinishesTheSet() throws Exception {
		File dir = tmp.newFolder("last");
		quiz(dir, "l.quiz", "'x'");
		open(dir);
		type("x");
		next();
		// When the right answer empties Files, jdialog1 shows instead of jdialog3.
		assertTrue(q.ope.jdialog1.isVisible());
		assertFalse(q.ope.jdialog3.isVisible());
		assertTrue(q.ope.Files.isEmpty());

		pressOk(q.ope.jdialog1);
		assertFalse(q.ope.jdialog1.isVisible());
		assertFalse(q.ope.jfrm.isVisible());
		// After the set finishes, the folder can be opened again and shows its single row.
		open(dir);
		assertTrue(q.ope.jfrm.isVisible());
		assertEquals(1, q.ope.jpnl.getComponentCount());
	}

	@Test
	public void enterInGroupFieldKeepsTheText() throws Exception {
		File dir = tmp.newFolder("enter");
		quiz(dir, "e.quiz", "三原色: ('赤', '緑') が光の色。");
		open(dir);
		type("赤", "緑");
		// An ACTION_PERFORMED event is what Enter sends from an AWT TextField. Entries of
		// txtFld[0] can be null, so they are skipped.
		EventQueue.invokeAndWait(() -> {
			for (TextField tf : q.ope.txtFld[0]) {
				if (tf != null) {
					tf.dispatchEvent(new ActionEvent(tf, ActionEvent.ACTION_PERFORMED, ""));
				}
			}
		});
		assertEquals(Arrays.asList("赤", "緑"), texts());
		next();
		assertTrue(q.ope.jdialog1.isVisible());
	}

	@Test
	public void openingASetWhileAQuizShowsReplacesIt() throws Exception {
		File dir = tmp.newFolder("again");
		quiz(dir, "a.quiz", "'p'", "('q', 'r')", "'s'");
		open(dir);
		// The file is rewritten while its quiz shows, so whichever file is drawn next has one row.
		quiz(dir, "a.quiz", "'x'");
		open(dir);
		assertEquals(2, q.ope.Files.size());
		assertEquals(1, q.ope.jpnl.getComponentCount());
		type("x");
		next();
		assertTrue(q.ope.jdialog3.isVisible());
		assertFalse(q.ope.jdialog2.isVisible());
	}

	/** Writes a quiz file as UTF-16 with a byte-order mark. */
	void quiz(File dir, String name, String... lines) throws Exception {
		// Java's "UTF-16" charset writes big-endian text with a byte-order mark. Lines are joined
		// by CRLF with no final line break.
		Files.write(new File(dir, name).toPath(), String.join("\r\n", lines).getBytes("UTF-16"));
	}

	/** Chooses the folder through ファイル → 問題集を開く, or cancels the chooser when it is null. */
	void open(File folder) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater is needed because the menu handler blocks in the chooser's modal loop;
		// invokeAndWait would deadlock this thread.
		EventQueue.invokeLater(() -> {
			q.getJMenuBar().getMenu(0).getItem(0).doClick(0);
			done.countDown();
		});
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds, because the chooser is created inside the handler and may
		// not exist yet.
		while (q.chooser == null || !q.chooser.isShowing()) {
			assertTrue("chooser not shown", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// Runs on the event thread, which the modal loop keeps serving, and closes the chooser
		// there.
		EventQueue.invokeAndWait(() -> {
			if (folder == null) {
				q.chooser.cancelSelection();
			} else {
				q.chooser.setSelectedFile(folder);
				q.chooser.approveSelection();
			}
		});
		// The latch counts down only after the handler has returned, so every check after open
		// sees the state it set.
		assertTrue("open handler did not return", done.await(10, TimeUnit.SECONDS));
	}

	void pressOk(JDialog d) throws Exception {
		// Assumes the dialog's content pane uses a BorderLayout with the OK JButton in SOUTH; any
		// other layout fails the cast.
		BorderLayout layout = (BorderLayout) d.getContentPane().getLayout();
		EventQueue.invokeAndWait(() -> ((JButton) layout.getLayoutComponent(BorderLayout.SOUTH)).doClick(0));
	}

	void next() throws Exception {
		// The first component of ButtonsPanel is the button the tests press to check the typed
		// answers.
		EventQueue.invokeAndWait(() -> ((JButton) q.ope.ButtonsPanel.getComponent(0)).doClick(0));
	}

	/** Types the answers into the shown fields, row by row. */
	void type(String... answers) throws Exception {
		EventQueue.invokeAndWait(() -> {
			// Fields come row by row, left to right. Answers fill them in that order: fewer
			// answers leave later fields as they are, and more than the number of fields throws.
			List<TextField> fields = fields();
			for (int i = 0; i < answers.length; i++) {
				fields.get(i).setText(answers[i]);
			}
		});
	}

	List<TextField> fields() {
		List<TextField> fields = new ArrayList<TextField>();
		for (Component r : q.ope.jpnl.getComponents()) {
			for (Component c : ((JPanel) r).getComponents()) {
				if (c instanceof TextField) {
					fields.add((TextField) c);
				}
			}
		}
		return fields;
	}

	List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (TextField f : fields()) {
			texts.add(f.getText());
		}
		return texts;
	}

	/** A shown row: a label's text, "[]" for a field, WxH for a picture. */
	String[] row(int i) {
		// Any component that is not a TextField is cast to JLabel. A label with an icon is
		// reported by size, e.g. "30x20", rather than by its text.
		Component[] cs = ((JPanel) q.ope.jpnl.getComponent(i)).getComponents();
		String[] out = new String[cs.length];
		for (int k = 0; k < cs.length; k++) {
			if (cs[k] instanceof TextField) {
				out[k] = "[]";
			} else if (((JLabel) cs[k]).getIcon() != null) {
				out[k] = ((JLabel) cs[k]).getIcon().getIconWidth() + "x" + ((JLabel) cs[k]).getIcon().getIconHeight();
			} else {
				out[k] = ((JLabel) cs[k]).getText();
			}
		}
		return out;
	}
}
