/*
 * Builds a Swing window where the user picks one or more documents, a certificate file and a
 * password, then presses a button that starts a `tarea` thread given this window. The `tarea`
 * thread and the tests reach the window's fields directly, because they are package-visible. Every
 * visible label and button text is looked up by key in the language tree held in `lenguaje`.
 */
package bralarel;

import common.funciones;

import java.awt.GridLayout;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Element;

public class bralarel_2 extends JFrame
{
    /**
     * Field initializers run in textual order, so this must stay above the buttons whose captions
     * call `texto`. If `lenguaje.xml` cannot be read, it is null and construction fails with a
     * NullPointerException.
     */
    private Element lenguaje=funciones.iniciar_lenguaje();

    // componentes que lee la tarea
    JTextField jTextField1 = new JTextField(30);
    JTextField jTextField2 = new JTextField(30);
    JPasswordField jPasswordField1 = new JPasswordField();
    JButton jButton1 = new JButton(texto("_examinar"));
    JButton jButton2 = new JButton(texto("_examinar"));
    JButton jButton3 = new JButton(texto("_firmar"));
    JProgressBar jProgressBar1 = new JProgressBar();

    public bralarel_2()
    {
        setTitle(texto("_titulo"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Zero rows with three columns means rows grow as needed, so each label, field and button
        // triple fills one row and the progress bar starts a fourth row on its own.
        setLayout(new GridLayout(0, 3, 5, 5));

        add(new JLabel(texto("_documentos")));
        add(jTextField1);
        add(jButton1);
        add(new JLabel(texto("_certificado")));
        add(jTextField2);
        add(jButton2);
        add(new JLabel(texto("_clave")));
        add(jPasswordField1);
        add(jButton3);
        add(jProgressBar1);

        // Documentos: selección múltiple separada por ';'
        jButton1.addActionListener(e -> {
            JFileChooser selector=new JFileChooser();
            selector.setMultiSelectionEnabled(true);
            if(selector.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
            {
                // Two chosen files `/d/a.pdf` and `/d/b.pdf` become `/d/a.pdf;/d/b.pdf`, the form
                // that `funciones.StringToFileArray` splits back. Cancelling leaves the field as
                // it was.
                jTextField1.setText(Arrays.stream(selector.getSelectedFiles()).map(File::getPath).collect(Collectors.joining(";")));
            }
        });

        // Certificado PKCS#12
        jButton2.addActionListener(e -> {
            JFileChooser selector=new JFileChooser();
            if(selector.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
            {
                jTextField2.setText(selector.getSelectedFile().getPath());
            }
        });

        // Firmar
        jButton3.addActionListener(e -> new tarea(this).start());

        // Packing comes before centring, because `setLocationRelativeTo(null)` centres on screen
        // using the window's current size.
        pack();
        setLocationRelativeTo(null);
    }

    private String texto(String clave)
    {
        // A key with no matching child element makes `getChild` return null and this throws.
        return lenguaje.getChild(clave).getText();
    }

    public static void main(String[] args)
    {
        // The window is built and shown on the event dispatch thread, so it may not exist yet when
        // `main` returns.
        SwingUtilities.invokeLater(() -> new bralarel_2().setVisible(true));
    }
}
