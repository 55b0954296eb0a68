<?xml version="1.0" encoding="UTF-8"?>
<!-- Accounts (service charges) of a contract as CSV: BalanceService.getDataSource(type=csv, mode=2):
     data/row (date, serviceTitle, sum); the last row holds only sum = "Итого: ...". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/data">
		<xsl:value-of select="@contractTitle"/>;<xsl:value-of select="@date1"/>;<xsl:value-of select="@date2"/><xsl:text>&#10;</xsl:text>
		<xsl:text>Месяц;Услуга;Сумма&#10;</xsl:text>
		<xsl:for-each select="row">
			<xsl:value-of select="@date"/>;<xsl:value-of select="@serviceTitle"/>;<xsl:value-of select="@sum"/><xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
