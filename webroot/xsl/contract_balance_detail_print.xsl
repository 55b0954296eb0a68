<?xml version="1.0" encoding="UTF-8"?>
<!-- Detailed balance of a contract as HTML: BalanceService.getDataSource(type=html, mode other than 2/3):
     data/month[@title]/row (date, type, comment, summa, summAfterCharge). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/data">
		<html>
			<head><title>Баланс договора <xsl:value-of select="@contractTitle"/></title></head>
			<body>
				<h2>Баланс договора <xsl:value-of select="@contractTitle"/></h2>
				<p>Период: <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></p>
				<xsl:for-each select="month">
					<h3><xsl:value-of select="@title"/></h3>
					<table border="1" cellspacing="0" cellpadding="3">
						<tr><th>Дата</th><th>Операция</th><th>Сумма</th><th>Остаток</th><th>Комментарий</th></tr>
						<xsl:for-each select="row">
							<tr><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="@summa"/></td>
								<td><xsl:value-of select="@summAfterCharge"/></td><td><xsl:value-of select="@comment"/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
