<?xml version="1.0" encoding="UTF-8"?>
<!-- webexecuter?module=tariff.option&mid=0&action=TariffOption: WebExecuter names <module>.xsl; the page is the cabinet's (main.xsl). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="main.xsl"/>
</xsl:stylesheet>
