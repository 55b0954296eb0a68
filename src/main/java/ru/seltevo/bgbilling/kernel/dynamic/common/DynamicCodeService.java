/*
 * Declares the web service contract for classes whose source and compiled code the server keeps.
 * Clients can list them, search them by implemented interface, upload and fetch source, compile,
 * delete, generate skeleton code from GeneratorOptions and run a class with arguments. Source
 * content moves as binary attachments through Holder parameters rather than as return values.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;

@WebService
public interface DynamicCodeService
{
    @WebMethod
    public List<DynamicClass> getDynamicClasses() throws BGException;

    @WebMethod
    public List<String> getClassNamesByInterface( String interfaceName ) throws BGException;

    public List<DynamicClass> getDynamicClassesByInterface( String interfaceName ) throws BGException;

    @WebMethod
    public CompilationResult compile( String className ) throws BGException;

    /**
     * The data holder is INOUT: the client sends the new source bytes in it, and the service may
     * put bytes back into the same holder before returning.
     */
    @WebMethod
    public void updateSource( @WebParam( name = "className" ) String className, @WebParam( name = "data", mode =
            WebParam.Mode.INOUT ) @XmlMimeType( "application/octet-stream" ) Holder<DataHandler> dataHolder )
        throws BGException;

    /**
     * The source bytes come back only through the OUT data holder, alongside a separate String
     * result.
     */
    @WebMethod
    public String getSource( @WebParam( name = "className" ) String className, @WebParam( name = "data", mode =
            WebParam.Mode.OUT ) @XmlMimeType( "application/octet-stream" ) Holder<DataHandler> dataHolder )
        throws BGException;

    /**
     * Accepts any number of class names in one call and reports one CompilationResult for the
     * whole call.
     */
    @WebMethod
    public CompilationResult deleteClasses( String... className ) throws BGException;

    @WebMethod
    public boolean isClassExists( String className ) throws BGException;

    @WebMethod
    public String generateCode( GeneratorOptions options ) throws BGException;

    @WebMethod
    public CompilationResult recompileAll() throws BGException;

    @WebMethod
    public List<RunMessage> run( String className, String[] args ) throws BGException;
}
