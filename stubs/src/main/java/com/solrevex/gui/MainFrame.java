// Stand-in for the studio's API, written from this plug-in's calls; not the studio's own code.
package com.solrevex.gui;

import javax.swing.JFrame;

/**
 * The studio's main window; nothing here opens it.
 */
public class MainFrame extends JFrame {
}
