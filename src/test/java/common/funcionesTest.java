/*
 * Checks three edge cases of `funciones`: an empty path string gives no files, a dot inside a
 * directory name is not taken as an extension, and a null file array copies nothing.
 */
package common;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Reglas de funciones en las que se apoya la tarea
public class funcionesTest
{
    @Rule
    public TemporaryFolder temporal = new TemporaryFolder();

    @Test
    public void campo_vacio_da_lista_vacia()
    {
        assertEquals(0, funciones.StringToFileArray("").length);
    }

    @Test
    public void punto_de_directorio_no_es_extension()
    {
        assertEquals("/docs.v1/contrato", funciones.nombre_del_archivo_sin_extension("/docs.v1/contrato.pdf"));
        // With `/` as separator, the last dot is at 5 and the last slash at 8, so nothing is cut.
        assertEquals("/docs.v1/contrato", funciones.nombre_del_archivo_sin_extension("/docs.v1/contrato"));
    }

    @Test
    public void copiar_listado_nulo_no_copia_nada()
    {
        funciones.copiar_ficheros_a_directorio(null, temporal.getRoot().getPath());
        assertEquals(0, temporal.getRoot().list().length);
    }
}
