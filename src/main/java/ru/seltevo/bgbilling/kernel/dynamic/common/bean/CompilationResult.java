/*
 * Collects the compiler errors of a dynamic class build. CompilerWrapper fills the list and throws
 * CompilationFailedException carrying it when the list is non-empty, so a result that compile
 * returns always has an empty list.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Результат компиляции динамических классов: ошибки компилятора.
 * Пустой список ошибок - компиляция успешна.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class CompilationResult
{
	/**
	 * Each error is bound as a repeated error element.
	 */
	@XmlElement( name = "error" )
	private List<CompilationMessage> errors = new ArrayList<CompilationMessage>();

	public CompilationResult()
	{
	}

	public List<CompilationMessage> getErrors()
	{
		return errors;
	}

	public void setErrors( List<CompilationMessage> errors )
	{
		this.errors = errors;
	}

}
