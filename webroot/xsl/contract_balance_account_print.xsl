<?xml version="1.0" encoding="UTF-8"?>
<!-- Accounts (service charges) of a contract as HTML: BalanceService.getDataSource(type=html, mode=2):
     data/row (date, serviceTitle, sum); the last row holds only sum = "Итого: ...". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<head><title>Наработка договора <xsl:value-of select="@contractTitle"/></title></head>
			<body>
				<h2>Наработка договора <xsl:value-of select="@contractTitle"/></h2>
				<p>Период: <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></p>
				<table border="1" cellspacing="0" cellpadding="3">
					<tr><th>Месяц</th><th>Услуга</th><th>Сумма</th></tr>
					<xsl:for-each select="row">
						<tr><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@serviceTitle"/></td><td><xsl:value-of select="@sum"/></td></tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
