<?xml version="1.0" encoding="UTF-8"?>
<!-- Printable contract card (XSL-FO -> PDF): executer module=contract action=ContractCard2 type=contractcard.xsl
     [contentType=application/pdf | maildest=address]; listed by setup key contractcard.1=contractcard.xsl:Карточка договора.
     Input: card/contract (attributes + tariff), card/contract_service. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:template match="/">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-size="11pt" font-family="DejaVu Sans">
					<xsl:apply-templates select="//contract[1]"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="contract">
		<fo:block font-size="16pt" space-after="8pt">Договор <xsl:value-of select="@title"/></fo:block>
		<fo:block>Комментарий: <xsl:value-of select="@comment"/></fo:block>
		<fo:block>Период: <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></fo:block>
		<fo:block>Лимит: <xsl:value-of select="@limit"/></fo:block>
		<xsl:for-each select="tariff">
			<fo:block>Тариф: <xsl:value-of select="@tariff_plan"/> с <xsl:value-of select="@date1"/></fo:block>
		</xsl:for-each>
		<xsl:for-each select="../contract_service">
			<fo:block>Услуга: <xsl:value-of select="@title"/> с <xsl:value-of select="@date1"/></fo:block>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
