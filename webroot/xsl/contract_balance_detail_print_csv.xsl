<?xml version="1.0" encoding="UTF-8"?>
<!-- Detailed balance of a contract as CSV: BalanceService.getDataSource(type=csv, mode other than 2/3):
     data/month[@title]/row (date, type, comment, summa, summAfterCharge). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/data">
		<xsl:value-of select="@contractTitle"/>;<xsl:value-of select="@date1"/>;<xsl:value-of select="@date2"/><xsl:text>&#10;</xsl:text>
		<xsl:text>Месяц;Дата;Операция;Сумма;Остаток;Комментарий&#10;</xsl:text>
		<xsl:for-each select="month">
			<xsl:variable name="m" select="@title"/>
			<xsl:for-each select="row">
				<xsl:value-of select="$m"/>;<xsl:value-of select="@date"/>;<xsl:value-of select="@type"/>;<xsl:value-of select="@summa"/>;<xsl:value-of select="@summAfterCharge"/>;<xsl:value-of select="@comment"/><xsl:text>&#10;</xsl:text>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
