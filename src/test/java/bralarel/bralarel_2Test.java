/*
 * Drives the real window end to end: each test opens it through `main`, finds it and its dialogs
 * by polling the open windows, fills fields on the event thread, and answers each modal dialog in
 * turn. Before each test, the JDK's `keytool` makes a PKCS#12 store in a fresh temporary folder,
 * and test PDFs are written beside it. After each test every window is disposed, so a later lookup
 * cannot return a stale one.
 */
package bralarel;

import static org.junit.Assert.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import common.funciones;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Trabajos del programa, a través de la ventana real y sus diálogos
public class bralarel_2Test
{
    /**
     * JUnit gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temporal = new TemporaryFolder();
    private File certificado;
    private File documentos;

    @Before
    public void preparar() throws Exception
    {
        certificado = new File(temporal.getRoot(), "cert.p12");
        documentos = temporal.newFolder("docs");
        // `waitFor` blocks until `keytool` exits, so the store is written before any test uses it.
        new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool", "-genkeypair", "-alias", "firma", "-keyalg", "RSA", "-dname", "CN=Prueba", "-storetype", "PKCS12", "-keystore", certificado.getPath(), "-storepass", "secreto").inheritIO().start().waitFor();
    }

    @After
    public void cerrar()
    {
        // Dialogs left open by a failed test are disposed too.
        for(Window w : Window.getWindows()) w.dispose();
    }

    @Test
    public void firmar() throws Exception
    {
        firmar(pdf("a")+";"+pdf("b"), "secreto");
        // Four answers per document, cycling 500, 100, 200, 50 through `i%4` for the two
        // documents.
        for(int i=0; i<8; i++) responder(new String[]{"500", "100", "200", "50"}[i%4]);
        // The dialog after the answers is expected to carry the success text, and is closed with
        // an empty answer.
        assertEquals(texto("_proceso_correcto"), responder(""));
        // One progress step per document is expected.
        assertEquals(2, habilitada().jProgressBar1.getValue());
        // Signed copies are expected to sit beside the originals as `name.firmado.pdf`.
        assertEquals(Arrays.asList("a.firmado.pdf", "a.pdf", "b.firmado.pdf", "b.pdf"), listado());
        for(String nombre : new String[]{"a", "b"})
        {
            AcroFields campos = new PdfReader(new File(documentos, nombre+".firmado.pdf").getPath()).getAcroFields();
            assertEquals(1, campos.getSignatureTypes().size());
            String firma = campos.getSignatureTypes().keySet().iterator().next();
            assertTrue(campos.verifySignature(firma).verify());
            // The field positions are page, llx, lly, urx and ury. With answers 500, 100, 200, 50
            // they come out as 1, 300 (500-200), 50 (100-50), 500 and 100.
            assertArrayEquals(new float[]{1, 300, 50, 500, 100}, campos.getFieldPositions(firma), 0.01f);
        }
    }

    @Test
    public void errores() throws Exception
    {
        String documento = pdf("a");
        // contraseña incorrecta; respuesta no numérica
        for(String[] caso : new String[][]{{"mala", "500", "100", "200", "50"}, {"secreto", "quinientos"}})
        {
            firmar(documento, caso[0]);
            // A wrong password still gets all four answers, while the non-numeric case gives only
            // its first answer before the error is expected.
            for(int i=1; i<caso.length; i++) responder(caso[i]);
            assertEquals(texto("_firmador_error"), responder(""));
            assertEquals(texto("_proceso_incorrecto"), responder(""));
            habilitada();
            // A failed run must leave no output file behind.
            assertEquals(Arrays.asList("a.pdf"), listado());
            // Disposing here lets the next case's lookup find its own new window.
            cerrar();
        }
    }

    @Test
    public void elegir() throws Exception
    {
        File a = new File(pdf("a")), b = new File(pdf("b"));
        bralarel_2 ventana = abrir();
        // Two files picked together must split back into the same two files in the same order.
        assertArrayEquals(new File[]{a, b}, funciones.StringToFileArray(elegir(ventana.jButton1, ventana.jTextField1, a, b)));
        assertEquals(certificado.getPath(), elegir(ventana.jButton2, ventana.jTextField2, certificado));
    }

    private static bralarel_2 abrir() throws Exception
    {
        bralarel_2.main(new String[0]);
        // `main` only queues the window's creation, so the window is found by polling.
        return esperar(bralarel_2.class);
    }

    private void firmar(String ficheros, String clave) throws Exception
    {
        bralarel_2 ventana = abrir();
        // `doClick` fires the listener synchronously on the event thread, so the job has started
        // when this returns.
        SwingUtilities.invokeAndWait(() -> {
            ventana.jTextField1.setText(ficheros);
            ventana.jTextField2.setText(certificado.getPath());
            ventana.jPasswordField1.setText(clave);
            ventana.jButton3.doClick();
        });
    }

    // Espera a que todos los componentes vuelvan a estar habilitados
    private bralarel_2 habilitada() throws Exception
    {
        bralarel_2 ventana = esperar(bralarel_2.class);
        // Waits up to 100 × 50 ms, that is 5 s, while the sign button is disabled. It then checks
        // every content component.
        for(int i=0; i<100 && !ventana.jButton3.isEnabled(); i++) Thread.sleep(50);
        for(Component c : ventana.getContentPane().getComponents()) assertTrue(c.isEnabled());
        return ventana;
    }

    // Elige los ficheros en el selector del botón y devuelve lo que queda en el campo
    private String elegir(JButton boton, JTextField campo, File... ficheros) throws Exception
    {
        // `invokeLater` is used because the chooser dialog is modal and would block an
        // `invokeAndWait` until closed.
        SwingUtilities.invokeLater(boton::doClick);
        JFileChooser selector = esperar(JFileChooser.class);
        // Multi-selection is expected only for the documents button, which is the only one here
        // given more than one file.
        assertEquals(ficheros.length>1, selector.isMultiSelectionEnabled());
        SwingUtilities.invokeAndWait(() -> {
            selector.setSelectedFiles(ficheros);
            // Approving closes the chooser with `APPROVE_OPTION`, so the button's listener writes
            // the field.
            selector.approveSelection();
        });
        // The field is filled after the modal call returns, so it is polled for up to 5 s.
        for(int i=0; i<100 && campo.getText().isEmpty(); i++) Thread.sleep(50);
        return campo.getText();
    }

    // Contesta el diálogo abierto con OK y devuelve su mensaje
    private static String responder(String valor) throws Exception
    {
        JOptionPane panel = esperar(JOptionPane.class);
        // Da tiempo a que el diálogo modal termine de abrirse
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> {
            // The input value is what `showInputDialog` returns. Setting the value then closes the
            // dialog.
            panel.setInputValue(valor);
            panel.setValue(JOptionPane.OK_OPTION);
        });
        return String.valueOf(panel.getMessage());
    }

    // La ventana visible del tipo pedido, o el primer componente de su contenido
    private static <T> T esperar(Class<T> tipo) throws Exception
    {
        // Up to 200 × 50 ms, that is 10 s. The sleep sits in the update clause, so the first check
        // runs at once.
        for(int i=0; i<200; i++, Thread.sleep(50))
        {
            for(Window w : Window.getWindows())
            {
                // A window that is not showing gets an empty container, so its candidate is the
                // window itself, which the `isShowing` check then rejects.
                Container contenido = w.isShowing() && w instanceof RootPaneContainer ? ((RootPaneContainer) w).getContentPane() : new Container();
                // The candidate is the window itself when it matches or has no content; otherwise
                // it is the first content component, which is where a `JOptionPane` or
                // `JFileChooser` sits inside its dialog.
                Object encontrado = tipo.isInstance(w) || contenido.getComponentCount()==0 ? w : contenido.getComponent(0);
                if(w.isShowing() && tipo.isInstance(encontrado))
                {
                    return tipo.cast(encontrado);
                }
            }
        }
        // The message names the type that never appeared.
        throw new AssertionError(tipo.getSimpleName());
    }

    private static String texto(String clave)
    {
        // Reads the same language keys the window uses, so expected messages follow
        // `lenguaje.xml`.
        return funciones.iniciar_lenguaje().getChild(clave).getText();
    }

    private String pdf(String nombre) throws Exception
    {
        File fichero = new File(documentos, nombre+".pdf");
        Document documento = new Document();
        PdfWriter.getInstance(documento, new FileOutputStream(fichero));
        documento.open();
        documento.add(new Paragraph(nombre));
        // Closing the document finishes the PDF and closes its output stream.
        documento.close();
        return fichero.getPath();
    }

    private java.util.List<String> listado()
    {
        String[] nombres = documentos.list();
        // `File.list` gives no order, so sorting makes the comparison stable.
        Arrays.sort(nombres);
        return Arrays.asList(nombres);
    }
}
