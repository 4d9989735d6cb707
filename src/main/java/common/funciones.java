package common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

// Funciones comunes del programa. control_de_acceso es un sustituto: no hay servicio de licencias
// detrás y siempre deniega el acceso.
public class funciones
{
    private static Logger logger = Logger.getLogger(funciones.class);

    // Lee el fichero de idioma lenguaje.xml del classpath y devuelve su raíz
    public static Element iniciar_lenguaje()
    {
        try
        {
            // Any failure to read or parse the file is logged and gives null.
            return new SAXBuilder().build(funciones.class.getResourceAsStream("/lenguaje.xml")).getRootElement();
        }
        catch(Exception e)
        {
            logger.error(e.toString());
            return null;
        }
    }

    // Rutas separadas por ';'; un texto vacío da una lista vacía
    public static File[] StringToFileArray(String texto)
    {
        // "".split(";") yields one empty string, and "a;;b" has an empty middle entry. The filter
        // drops both.
        return Arrays.stream(texto.split(";")).filter(ruta -> !ruta.isEmpty()).map(File::new).toArray(File[]::new);
    }

    public static String aleatorio_milisegundos()
    {
        // Two calls within the same millisecond return the same text.
        return String.valueOf(System.currentTimeMillis());
    }

    public static String crear_directorio(String directorio, String nombre)
    {
        File nuevo=new File(directorio, nombre);
        // The mkdir result is not checked, so the path is returned even when the directory already
        // existed or was not created.
        nuevo.mkdir();
        return nuevo.getPath();
    }

    // Una lista nula no copia nada
    public static void copiar_ficheros_a_directorio(File[] ficheros, String directorio)
    {
        for(int i=0, j=(ficheros==null ? 0 : ficheros.length); i<j; i++)
        {
            try
            {
                // Only the file name is kept, so two sources with the same name overwrite each
                // other. A failed copy is logged and the remaining files are still copied.
                Files.copy(ficheros[i].toPath(), new File(directorio, ficheros[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch(Exception e)
            {
                logger.error(e.toString());
            }
        }
    }

    // Borra el directorio y todo su contenido; si ya no existe no hace nada
    public static void borrar_directorio(String directorio)
    {
        // listFiles gives null when the path is missing or not a directory, which leaves the loop
        // empty.
        File[] contenido=new File(directorio).listFiles();
        for(int i=0, j=(contenido==null ? 0 : contenido.length); i<j; i++)
        {
            if(contenido[i].isDirectory())
            {
                borrar_directorio(contenido[i].getPath());
            }
            else
            {
                contenido[i].delete();
            }
        }
        // Failed deletes go unreported. The directory itself is removed last, after its contents.
        new File(directorio).delete();
    }

    public static void eliminar_fichero(String fichero)
    {
        new File(fichero).delete();
    }

    // Devuelve la respuesta, o null si se cancela
    public static String preguntar(String pregunta)
    {
        // The dialog is modal, so this returns only after it closes.
        return JOptionPane.showInputDialog(pregunta);
    }

    // Un punto en el nombre de un directorio no es una extensión
    public static String nombre_del_archivo_sin_extension(String ruta)
    {
        int punto=ruta.lastIndexOf('.');
        // Only the last dot counts: "x.tar.gz" gives "x.tar".
        return punto>ruta.lastIndexOf(File.separatorChar) ? ruta.substring(0, punto) : ruta;
    }

    // Sustituto: no hay servicio de licencias, siempre deniega el acceso
    public static boolean control_de_acceso(String fichero, String clave, String titulo, String serial)
    {
        return false;
    }
}
