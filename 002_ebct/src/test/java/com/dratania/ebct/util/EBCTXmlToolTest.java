package com.dratania.ebct.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

public class EBCTXmlToolTest {

	@Test
	public void illegalCharactersAreReplacedByAMarker() {
		String xml = EBCTXmlTool.genXmlElement("ROOT", new String[] {"A", "B", "C"},
				Arrays.asList("a<b>", "bad\u0001", new Element("C")));
		assertEquals("<ROOT><A>a&lt;b&gt;</A><B>@IllegalData@</B><C /></ROOT>", xml);
	}

	@Test
	public void elementStringJoinsTagsAndValues() {
		String xml = EBCTXmlTool.genXmlElementStr("ROOT", new String[] {"A", "B"}, new String[] {"1", "2"});
		assertEquals("<ROOT><A>1</A><B>2</B></ROOT>", xml);
	}
}
