/*
 * Signs a batch of PDF files on a worker thread, using a PKCS#12 certificate and password read
 * from the main window. The run method disables the window's inputs and copies the chosen files
 * into a randomly named working directory beside the first file. It signs each copy there and
 * copies the results back to that directory. It then deletes the working directory, reports the
 * outcome and re-enables the inputs. Signing stops at the first failure, and each step updates the
 * shared progress bar.
 */
package bralarel;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import common.funciones;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Started as a thread so the signing loop runs off the caller's thread, and all its inputs are
 * captured when it is constructed.
 */
class tarea extends Thread
{
    // variables para la configuración
    private Logger logger = Logger.getLogger(tarea.class);
    /**
     * Localised message texts; every log line and dialog looks up a child element by key, so a
     * missing key would throw.
     */
    private Element lenguaje=null;
    
    // variables
    private bralarel_2 ventana = null;
    private String clave=null;
    private File[] documento=null;
    /**
     * Path to the PKCS#12 store, reopened for each file signed.
     */
    private String fichero_firma=null;
    private JProgressBar barra = null;

    public tarea(bralarel_2 ventana_principal)
    {
        lenguaje=funciones.iniciar_lenguaje();
        ventana=ventana_principal;
        
        // Window fields are read once here, so later edits in the window do not affect a running
        // task.
        fichero_firma=ventana.jTextField2.getText();
        documento=funciones.StringToFileArray(ventana.jTextField1.getText());
        
        barra = ventana.jProgressBar1;
        // The same password unlocks both the store and its private key.
        clave=new String(ventana.jPasswordField1.getPassword());
        logger.info(lenguaje.getChild("_tarea_iniciada_correctamente").getText());
    }

    public void run()
    {
        boolean encontrado_error = false;
        
        habilitar_componentes_de_ventana(false);
        
        barra.setMinimum(0);
        // One step per selected file, so the maximum equals the file count.
        barra.setMaximum(documento.length);
        barra.setValue(0);
        
        // The first selected file decides the output directory, so the selection must hold at
        // least one file.
        String directorio=documento[0].getParent();
        // The working directory takes a name derived from the current milliseconds and sits
        // alongside the originals.
        String directorio_trabajo=funciones.crear_directorio(directorio, funciones.aleatorio_milisegundos());
        
        // Copiamos los ficheros a directorio de trabajo
        funciones.copiar_ficheros_a_directorio(documento, directorio_trabajo);

        // Firmamos los ficheros
        encontrado_error = bralarel((new File(directorio_trabajo)).listFiles());

        // Copiamos los ficheros resultantes
        funciones.copiar_ficheros_a_directorio((new File(directorio_trabajo)).listFiles(), directorio);

        // Borramos el directorio de trabajo
        funciones.borrar_directorio(directorio_trabajo);

        barra.setValue(barra.getMaximum());
        
        informe(encontrado_error);
        
        habilitar_componentes_de_ventana(true);
    }
    
    /**
     * Signs the files one by one and returns true as soon as one fails, skipping the rest.
     */
    private boolean bralarel(File[] archivo)
    {
        boolean encontrado_error=false;
        
        // This is the working directory, since the files listed are the copies.
        String directorio=archivo[0].getParent();
                
        for(int i=0, j=archivo.length; i<j && encontrado_error==false; i++)
        {
            if(proceso_bralarel(archivo[i]))
            {
                encontrado_error=true;
                
                // On failure the whole working directory is deleted at once.
                funciones.borrar_directorio(directorio);
            }
            else
            {
                // Borramos el fichero original
                funciones.eliminar_fichero(archivo[i].getPath());
            }

            // After the second of three files, i is 1 and the bar shows 2.
            barra.setValue(i+1);
        }
        
        return encontrado_error;
    }
    
    /**
     * Returns true when any prompt, keystore step or PDF step throws, and false once the signed
     * file has been written.
     */
    private boolean proceso_bralarel(File archivo)
    {
        boolean encontrado_error=false;
        
        // Realizando la firma del pdf
        try
        {
            // These four values are asked for again for every file.
            int posicion_firma_x=Integer.valueOf(funciones.preguntar(lenguaje.getChild("_posicion_firma_x").getText()));
            int posicion_firma_y=Integer.valueOf(funciones.preguntar(lenguaje.getChild("_posicion_firma_y").getText()));
            int ancho_firma=Integer.valueOf(funciones.preguntar(lenguaje.getChild("_ancho_firma").getText()));
            int alto_firma=Integer.valueOf(funciones.preguntar(lenguaje.getChild("_alto_firma").getText()));
            String nombre_componente=funciones.aleatorio_milisegundos();
            
            logger.info(archivo.getAbsoluteFile().toString()+lenguaje.getChild("_tarea_preparada").getText()+fichero_firma);
            
            // Only the first alias in the store is used for the key and certificate chain.
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try(FileInputStream almacen=new FileInputStream(fichero_firma))
            {
                ks.load(almacen, clave.toCharArray());
            }
            String alias = ks.aliases().nextElement();
            PrivateKey key = (PrivateKey) ks.getKey(alias, clave.toCharArray());
            Certificate[] chain = ks.getCertificateChain(alias);
            PdfReader reader = new PdfReader(archivo.getAbsoluteFile().toString());

            // The output keeps the base name and takes the extension from the language file, for
            // example "informe.pdf" becomes "informe." plus that extension.
            File outputFile=new File(funciones.nombre_del_archivo_sin_extension(archivo.getAbsoluteFile().toString())+"."+lenguaje.getChild("_extension").getText());

            // With no output stream, iText writes the signed document to the given file.
            PdfStamper stp = PdfStamper.createSignature(reader, null, '\0',outputFile);
            PdfSignatureAppearance sap = stp.getSignatureAppearance();
            sap.setCrypto(key, chain, null, PdfSignatureAppearance.SELF_SIGNED);
            // (x, y) is the top-right corner of the box: x=500, y=100, width 200, height 50 gives
            // a box from (300,50) to (500,100) on page 1.
            sap.setVisibleSignature(new Rectangle(posicion_firma_x-ancho_firma,posicion_firma_y-alto_firma,posicion_firma_x,posicion_firma_y), 1, nombre_componente);
            // Flattening turns form fields into fixed page content in the signed file.
            stp.setFormFlattening(true);
            stp.close();

            logger.info(archivo.getAbsoluteFile().toString()+lenguaje.getChild("_tarea_finalizada").getText()+fichero_firma);
        }
        catch(Exception e)
        {
            logger.error(lenguaje.getChild("_firmador_error").getText()+": "+e.toString());
            
            JOptionPane.showMessageDialog(ventana,lenguaje.getChild("_firmador_error").getText(),lenguaje.getChild("_titulo_mensaje_error").getText(),JOptionPane.ERROR_MESSAGE);
            // The dialog blocks this thread until the user closes it.
            encontrado_error=true;
        }
        
        return encontrado_error;
    }
    
    /**
     * Checks access using the signature file's name and only logs the result, changing no state.
     */
    private void control_de_acceso()
    {
        if(funciones.control_de_acceso(new File(fichero_firma).getName(),"",lenguaje.getChild("_titulo").getText(),lenguaje.getChild("_serial").getText())==true)
        {
            logger.info(lenguaje.getChild("_control_satisfactorio").getText());
        }
        else
        {
            logger.info(lenguaje.getChild("_control_insatisfactorio").getText());
        }
    }
    
    /**
     * An error shows an error dialog, and success beeps before showing an information dialog.
     */
    private void informe(boolean encontrado_error)
    {
        if(encontrado_error)
        {
            // Añadimos el log
            logger.error(lenguaje.getChild("_proceso_incorrecto").getText());

            // Mostramos el mensaje
            JOptionPane.showMessageDialog(ventana, lenguaje.getChild("_proceso_incorrecto").getText(),lenguaje.getChild("_titulo_mensaje_error").getText(),JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            // Añadimos un pitido
            Toolkit.getDefaultToolkit().beep();
            // Añadimos el log
            logger.info(lenguaje.getChild("_proceso_correcto").getText());
            // Mostramos el mensaje
            JOptionPane.showMessageDialog(ventana, lenguaje.getChild("_proceso_correcto").getText(),lenguaje.getChild("_titulo_mensaje_informacion").getText(),JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Toggles the inputs and the three buttons so that a second task cannot be started while one
     * runs.
     */
    private void habilitar_componentes_de_ventana(boolean valor)
    {
        // Habilitación de componentes de la ventana
        ventana.jTextField1.setEnabled(valor);
        ventana.jTextField2.setEnabled(valor);
        ventana.jPasswordField1.setEnabled(valor);
        ventana.jButton1.setEnabled(valor);
        ventana.jButton2.setEnabled(valor);
        ventana.jButton3.setEnabled(valor);
    }
    
    
}
