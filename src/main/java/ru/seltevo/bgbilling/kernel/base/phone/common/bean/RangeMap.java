/*
 * Adds nothing to IdTitle beyond making it a JAXB root element that also knows Id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

@XmlRootElement
@XmlSeeAlso({Id.class})
public class RangeMap
		extends IdTitle
{
}
